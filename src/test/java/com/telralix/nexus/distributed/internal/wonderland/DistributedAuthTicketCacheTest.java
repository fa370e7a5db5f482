/*
 * Starts node and a forked child, both with tickets that expire after 4s, then tests
 * DistributedAuthTicketCache on node. A ticket issued by the other node's /wonderland/authenticate
 * is stored in distributed_auth_ticket_cache as its SHA-256 hex, not in plain form, and node can
 * redeem it exactly once. A ticket older than the expiry is refused but stays in the table until
 * the private no-argument remove, the hourly job, deletes it; fresh rows survive that job.
 */
package com.telralix.nexus.distributed.internal.wonderland;

import java.lang.reflect.Method;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;
import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.host.Node;

import static com.telralix.nexus.distributed.ClusterSupport.http;
import static com.telralix.nexus.distributed.ClusterSupport.query;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Download tickets shared by the nodes through the database.
 */
class DistributedAuthTicketCacheTest
{
  /**
   * Expiry setting given to both members, so a wait of 4.5s is enough to expire a ticket.
   */
  private static final String EXPIRE_AFTER = "wonderland.authTicketCache.expireAfter";

  private static Node node;

  private static ChildNode other;

  private static DistributedAuthTicketCache cache;

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    node = ClusterSupport.startNode(ClusterSupport.settings(EXPIRE_AFTER, "4s"));
    other = ClusterSupport.forkNode(ClusterSupport.settings(EXPIRE_AFTER, "4s"));
    cache = node.context().getBean(DistributedAuthTicketCache.class);
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @Test
  void ticketAddedOnOneNodeIsRedeemedOnceOnTheOther() throws Exception {
    // started by the node, so its hourly clean-up job is scheduled
    assertTrue(cache.isStarted());
    String body = http("POST", other.url + "/wonderland/authenticate", "admin", null).body();
    String ticket = new ObjectMapper().readTree(body).get("ticket").asText();
    // The table holds a single row, the hex SHA-256 of the ticket text.
    assertEquals(List.of(Hashing.sha256().hashString(ticket, UTF_8).toString()), tokens());
    assertTrue(cache.remove("admin", ticket, "users"));
    // Redeeming removes the row, so the second attempt fails.
    assertFalse(cache.remove("admin", ticket, "users"));
  }

  @Test
  void expiredTicketIsRefusedAndTheHourlyJobDeletesOnlyExpiredOnes() throws Exception {
    cache.add("admin", "old", "realm");
    // Longer than the 4s expiry, so "old" has expired and "new", added next, has not.
    Thread.sleep(4500);
    cache.add("admin", "new", "realm");
    assertFalse(cache.remove("admin", "old", "realm"));
    // Refusing the expired ticket does not delete its row.
    assertEquals(2, tokens().size());

    Method hourlyJob = DistributedAuthTicketCache.class.getDeclaredMethod("remove");
    // The job method is private, so reflection calls it directly instead of waiting an hour.
    hourlyJob.setAccessible(true);
    hourlyJob.invoke(cache);
    // Only the expired row is deleted, and the fresh ticket can still be redeemed.
    assertEquals(1, tokens().size());
    assertTrue(cache.remove("admin", "new", "realm"));
  }

  private static List<String> tokens() {
    return query("SELECT token FROM distributed_auth_ticket_cache");
  }
}
