/*
 * Starts an in-JVM node and a forked child on a fresh database and checks cluster membership from
 * both sides: the member list, the nodes REST resource on each node and who may call it, the
 * shared cluster id, the database clock and the system checks. Joining takes time, so the tests
 * wait for two members before reading.
 */
package com.telralix.nexus.distributed.internal.rest;

import java.time.Duration;
import java.time.OffsetDateTime;

import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import com.telralix.nexus.distributed.internal.DistributedSystemCheckService;
import com.telralix.nexus.distributed.internal.EphemeralNodeAccess;
import com.telralix.nexus.distributed.internal.clock.DistributedClock;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.host.Node;
import org.sonatype.nexus.node.datastore.NodeIdStore;

import static com.telralix.nexus.distributed.ClusterSupport.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster membership: two nodes on one database see each other.
 */
class SystemNodesApiResourceTest
{
  private static Node node;

  private static ChildNode other;

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    node = ClusterSupport.startNode(ClusterSupport.settings());
    other = ClusterSupport.forkNode(ClusterSupport.settings());
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @Test
  void nodesListsBothNodesOnEitherNode() throws Exception {
    EphemeralNodeAccess nodeAccess = node.context().getBean(EphemeralNodeAccess.class);
    // Waits until the child has registered as well.
    ClusterSupport.await(() -> nodeAccess.getMemberIds().size() == 2, 30);
    // The endpoint on both nodes must list every member id that this node knows.
    for (String url : new String[]{node.url(), other.url}) {
      String body = http("GET", url + "/beta/system/nodes", "admin", null).body();
      nodeAccess.getMemberIds().forEach(id -> assertTrue(body.contains(id), body));
    }
    // A node counts itself among the members.
    assertTrue(nodeAccess.getMemberIds().contains(nodeAccess.getId()));
  }

  @Test
  void nodesRefusesAnonymousAndUnprivilegedCallers() throws Exception {
    // No credentials give 401; a user without the needed rights gets 403.
    assertEquals(401, http("GET", node.url() + "/beta/system/nodes", null, null).statusCode());
    assertEquals(403, http("GET", node.url() + "/beta/system/nodes", "nobody", null).statusCode());
  }

  @Test
  void clusterIdIsSharedAndClockIsTheDatabaseClock() throws Exception {
    String clusterId = node.context().getBean(EphemeralNodeAccess.class).getClusterId();
    // The cluster id is the id kept in NodeIdStore, so every node on the database gets the same
    // one.
    assertEquals(node.context().getBean(NodeIdStore.class).getOrCreate(), clusterId);
    OffsetDateTime clusterTime = node.context().getBean(DistributedClock.class).clusterTime();
    // abs() accepts drift either way; the database clock must be within five seconds of local
    // time.
    assertTrue(Duration.between(clusterTime, OffsetDateTime.now()).abs().toSeconds() < 5);
  }

  @Test
  void systemChecksGiveOneResultPerActiveNode() throws Exception {
    DistributedSystemCheckService checks = node.context().getBean(DistributedSystemCheckService.class);
    // Waits for two results, one for each node that is running.
    ClusterSupport.await(() -> checks.getResults().count() == 2, 30);
  }
}
