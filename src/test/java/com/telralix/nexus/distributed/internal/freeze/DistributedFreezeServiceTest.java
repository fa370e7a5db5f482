/*
 * Checks the freeze (read-only) service across two nodes on one database. Requests are kept per
 * user, taken from the current thread's ClientInfo, or per task token, and the node stays frozen
 * while any request remains. The frozen state reaches the child by replicated events and shows up
 * there as "Data store frozen" or "Data store unfrozen" lines. All tests share the in-JVM node's
 * FreezeService, and release() clears the thread's client and every request after each test so
 * nothing carries over. Tests clear the child's output before a step so that a later await matches
 * only new lines.
 */
package com.telralix.nexus.distributed.internal.freeze;

import java.util.List;
import java.util.Map;

import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.FreezeRequest;
import org.sonatype.nexus.common.app.FreezeService;
import org.sonatype.nexus.common.app.FrozenException;
import org.sonatype.nexus.common.app.NotReadableException;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.host.Node;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.ClientInfoProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Read-only mode across the cluster: a freeze requested on one node freezes the other through the replicated event.
 */
class DistributedFreezeServiceTest
{
  private static Node node;

  private static ChildNode other;

  /**
   * The in-JVM node's service; every request and check in these tests goes through it.
   */
  private static FreezeService freezeService;

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    node = ClusterSupport.startNode(settings());
    other = ClusterSupport.forkNode(settings());
    freezeService = node.context().getBean(FreezeService.class);
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @AfterEach
  void release() {
    // Clears the thread's client first, then drops every request so the next test starts unfrozen.
    ClientInfoProvider.setCurrentThreadClientInfo(null);
    freezeService.cancelAllFreezeRequests();
  }

  private static Map<String, Object> settings() throws Exception {
    // A one-second fetch interval lets the child notice freeze changes within the await timeouts.
    return ClusterSupport.settings("nexus.distributed.events.fetch.interval.seconds", "1");
  }

  private static void awaitPrinted(final ChildNode child, final String text) throws InterruptedException {
    ClusterSupport.await(() -> child.printed(text), 30);
  }

  @Test
  void freezeOnOneNodeFreezesBothUntilEveryUserCancels() throws Exception {
    // Drops older output so the await for "Data store frozen" matches only this test's freeze.
    other.output.clear();
    ClientInfoProvider.setCurrentThreadClientInfo(new ClientInfo("admin", "10.0.0.1"));
    freezeService.requestFreeze("backup");
    // A client with no user name; its request is recorded under
    // DistributedFreezeService.ANONYMOUS.
    ClientInfoProvider.setCurrentThreadClientInfo(new ClientInfo(null, "10.0.0.2"));
    freezeService.requestFreeze("upgrade");

    assertTrue(freezeService.isFrozen());
    assertThrows(FrozenException.class, () -> freezeService.checkWritable("frozen"));
    // Requests come back in the order they were made, so "backup" is first.
    List<FreezeRequest> requests = freezeService.currentFreezeRequests();
    assertEquals(2, requests.size());
    assertEquals("backup", requests.get(0).reason());
    assertEquals("admin", requests.get(0).frozenBy().orElseThrow());
    assertEquals("10.0.0.1", requests.get(0).frozenByIp().orElseThrow());
    assertNotNull(requests.get(0).frozenAt());
    assertEquals(DistributedFreezeService.ANONYMOUS, requests.get(1).frozenBy().orElseThrow());
    awaitPrinted(other, "Data store frozen");

    // Each user releases only their own request; the last release unfreezes both nodes.
    ClientInfoProvider.setCurrentThreadClientInfo(new ClientInfo("admin", "10.0.0.1"));
    // Only admin's "backup" request is released; "upgrade" from the anonymous client keeps the
    // node frozen.
    freezeService.cancelFreeze();
    assertEquals("upgrade", freezeService.currentFreezeRequests().get(0).reason());
    assertTrue(freezeService.isFrozen());
    ClientInfoProvider.setCurrentThreadClientInfo(new ClientInfo(null, "10.0.0.2"));
    freezeService.cancelFreeze();
    assertFalse(freezeService.isFrozen());
    // Returns without throwing because no request is left.
    freezeService.checkWritable("writable");
    awaitPrinted(other, "Data store unfrozen");
  }

  @Test
  void taskFreezeIsReleasedByItsTokenOnly() {
    // A task request records its token and no user.
    freezeService.taskRequestFreeze("task-1", "compact");
    assertEquals("task-1", freezeService.currentFreezeRequests().get(0).token().orElseThrow());
    assertTrue(freezeService.currentFreezeRequests().get(0).frozenBy().isEmpty());

    // A token with no request releases nothing.
    freezeService.taskCancelFreeze("task-2");
    assertTrue(freezeService.isFrozen());
    freezeService.taskCancelFreeze("task-1");
    assertFalse(freezeService.isFrozen());
  }

  @Test
  void cancelAllReturnsTheRemovedRequestsAndUnfreezesBothNodes() throws Exception {
    other.output.clear();
    freezeService.taskRequestFreeze("task-1", "compact");
    ClientInfoProvider.setCurrentThreadClientInfo(new ClientInfo("admin", "10.0.0.1"));
    freezeService.requestFreeze("backup");
    awaitPrinted(other, "Data store frozen");
    // Cleared again so the unfrozen await cannot match a line left by an earlier test.
    other.output.clear();

    // Both requests are removed and returned in the order they were made: the task's first, then
    // admin's.
    List<FreezeRequest> removed = freezeService.cancelAllFreezeRequests();
    assertEquals(List.of("compact", "backup"), removed.stream().map(FreezeRequest::reason).toList());
    assertFalse(freezeService.isFrozen());
    awaitPrinted(other, "Data store unfrozen");
  }

  @Test
  void nodeStartedWhileFrozenComesUpFrozen() throws Exception {
    // The freeze is held while a new child starts; try-with-resources closes that child before
    // release() runs.
    freezeService.taskRequestFreeze("task-1", "compact");
    try (ChildNode late = ClusterSupport.forkNode(settings())) {
      // Frozen early (storage phase), then again when the freeze service starts.
      assertEquals(2, late.output.stream().filter(line -> line.contains("Data store frozen")).count(),
          String.join("\n", late.output));
      // No unfreeze during startup, so the new node stays read-only as long as the request exists.
      assertFalse(late.printed("Data store unfrozen"));
    }
  }

  @Test
  void checkReadableNamesTheNodeAndAFreezeFailsWhenTheDatabaseCannotBeRead() throws Exception {
    freezeService.checkReadable("readable");
    // With the table renamed, reading freeze requests fails; finally renames it back so the other
    // tests find it.
    ClusterSupport.sql("ALTER TABLE freeze_requests RENAME TO freeze_requests_away");
    try {
      NotReadableException e = assertThrows(NotReadableException.class, () -> freezeService.checkReadable("No read"));
      // The failure message names the node that could not read.
      assertTrue(e.getMessage().contains(node.context().getBean(NodeAccess.class).getId()), e.getMessage());
      assertThrows(DataAccessException.class, () -> freezeService.requestFreeze("backup"));
    }
    finally {
      ClusterSupport.sql("ALTER TABLE freeze_requests_away RENAME TO freeze_requests");
    }
  }
}
