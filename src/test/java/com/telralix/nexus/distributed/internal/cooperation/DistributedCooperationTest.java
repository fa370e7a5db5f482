/*
 * Tests database-backed cooperation locks. It uses the in-JVM node, a forked node, and a second
 * registry that shares the node's CooperationStore under the id "other-node". Cooperations are
 * built with chosen clustering, retry and timeout values and run on new threads. awaitPolling
 * makes sure a waiter is really polling a held key before a test changes the lock. Each test uses
 * its own key.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import com.telralix.nexus.distributed.cooperation.CooperationLock;
import com.telralix.nexus.distributed.cooperation.CooperationStore;
import com.telralix.nexus.distributed.cooperation.DatabaseDistributedCooperationRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.cooperation2.CooperationException;
import org.sonatype.nexus.common.cooperation2.CooperationKey;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.host.Node;

import static com.telralix.nexus.distributed.ClusterSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster-wide cooperation: one node does the work, the others wait for the lock and join its result.
 */
class DistributedCooperationTest
{
  /**
   * Each task gets its own new thread, so a blocked wait cannot hold up another task.
   */
  private static final Executor THREAD = command -> new Thread(command).start();

  private static Node node;

  private static ChildNode child;

  /** This node's registry. */
  private static DatabaseDistributedCooperationRegistry registry;

  /** The same store under another node id, for a third node of the cluster. */
  private static DatabaseDistributedCooperationRegistry other;

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    String[] cooperation = {"nexus.zero.downtime.enabled", "true",
        "nexus.clustered.cooperation.timeout", "10s", "nexus.clustered.cooperation.lag", "1s"};
    node = ClusterSupport.startNode(ClusterSupport.settings(cooperation));
    child = ClusterSupport.forkNode(ClusterSupport.settings(cooperation));
    registry = node.context().getBean(DatabaseDistributedCooperationRegistry.class);
    // Returns "other-node" from every call, so it serves as a NodeAccess whose node id differs
    // from the real node's.
    NodeAccess otherNode = (NodeAccess) Proxy.newProxyInstance(NodeAccess.class.getClassLoader(),
        new Class<?>[]{NodeAccess.class}, (proxy, method, args) -> "other-node");
    // Shares the store, and so the lock table, letting this JVM act as a third lock holder.
    other = new DatabaseDistributedCooperationRegistry(node.context().getBean(CooperationStore.class), otherNode);
  }

  @AfterAll
  static void stopCluster() throws Exception {
    child.close();
    node.close();
  }

  /**
   * This node holds the upgrade-progress key; the child node, asked to start an upgrade, cooperates on the same key
   * (UpgradeProgressStore), waits, then takes its check function's answer ("someone else did it") without the work.
   */
  @Test
  void theOtherNodeWaitsForTheLockThenJoinsInsteadOfWorking() throws Exception {
    ClusterSupport.sql("DELETE FROM upgrade_migration_history"); // an upgrade is due again
    CompletableFuture<Boolean> finish = new CompletableFuture<>();
    Cooperation2 cooperation = node.context().getBean(DistributedCooperation2Selector.class).select().configure()
        .build("distributed_upgrade_progress");
    // finish::join blocks the holder until the test completes finish, so this node keeps the key
    // until then.
    CompletableFuture<Boolean> holder = async(cooperation.on(finish::join), "upgrade_progress");
    // Applies the same hashing the cooperation uses, so the registry can be asked about this key
    // directly.
    String key = new CooperationKey("distributed_upgrade_progress", "upgrade_progress").getHashedKey();
    // Waits until the holder has really taken the lock before the child is asked.
    await(() -> !registry.canLockCooperationKey(key), 30);

    CompletableFuture<HttpResponse<String>> upgrade = CompletableFuture.supplyAsync(() -> upgrade(child.url), THREAD);
    // Confirms the child's request is waiting on the key, and not merely slow, before the holder
    // is let go.
    awaitPolling();
    assertFalse(upgrade.isDone());
    finish.complete(true);

    assertTrue(holder.get(30, TimeUnit.SECONDS));
    HttpResponse<String> response = upgrade.get(30, TimeUnit.SECONDS);
    assertEquals(400, response.statusCode(), response.body());
    assertEquals("Previous upgrade is still in progress", response.body());
    // The holder released the key when it finished.
    assertTrue(registry.canLockCooperationKey(key));
  }

  @Test
  void aLockHoldsUntilItExpiresAndOnlyItsOwnerReleasesIt() throws Exception {
    String key = "expiring";
    // other takes the key for only 3 seconds, so the lock lapses within the 10-second await below.
    assertTrue(other.lockCooperationKey(key, Duration.ofSeconds(3)).isAcquired());
    CooperationLock held = registry.lockCooperationKey(key, Duration.ofMinutes(1));
    assertFalse(held.isAcquired());
    assertEquals("other-node", held.getNodeId());
    // A release by a node that does not own the key leaves it locked.
    registry.releaseCooperationKey(key);
    assertFalse(registry.canLockCooperationKey(key));

    await(() -> registry.canLockCooperationKey(key), 10);
    assertTrue(registry.lockCooperationKey(key, Duration.ofMinutes(1)).isAcquired());
    // While this node holds the key, other can neither take it nor release it.
    assertFalse(other.lockCooperationKey(key, Duration.ofMinutes(1)).isAcquired());
    other.releaseCooperationKey(key);
    assertFalse(registry.canLockCooperationKey(key));
    registry.releaseCooperationKey(key);
    assertTrue(registry.canLockCooperationKey(key));
  }

  @Test
  void givingUpFailsOrDoesTheWorkLocally() throws Exception {
    String key = new CooperationKey("test", "give-up").getHashedKey();
    assertTrue(other.lockCooperationKey(key, Duration.ofMinutes(1)).isAcquired());

    // the holder keeps the key past the timeout
    CooperationException timeout = assertThrows(CooperationException.class,
        () -> configure(true, 5, 1).build("test").on(() -> "work").cooperate("give-up"));
    // configure(true, 5, 1) means clustered, 5 retries and a 1-second timeout, which runs out
    // while other holds the key.
    assertEquals("Remote timeout exceeded", timeout.getMessage());
    // performWorkOnFail turns the same timeout into running the work locally.
    assertEquals("work", configure(true, 5, 1).performWorkOnFail(true).build("test").on(() -> "work")
        .cooperate("give-up"));
    // with clustered cooperation off, the host's local cooperation does not look at the cluster's locks
    assertEquals("work", configure(false, 5, 1).build("test").on(() -> "work").cooperate("give-up"));

    // the holder lets go without a result, and the one retry is used up
    CompletableFuture<String> retried = async(configure(true, 1, 10).build("test").on(() -> "work"), "give-up");
    // configure(true, 1, 10) allows one retry and a 10-second timeout. The waiter must be polling
    // before the key is released.
    awaitPolling();
    other.releaseCooperationKey(key);
    ExecutionException failed = assertThrows(ExecutionException.class, () -> retried.get(30, TimeUnit.SECONDS));
    assertInstanceOf(CooperationException.class, failed.getCause());
    assertEquals("Retry limit exceeded", failed.getCause().getMessage());
    // The failed waiter leaves the key free.
    assertTrue(registry.canLockCooperationKey(key));
  }

  @Test
  void anInterruptEndsTheWaitForTheLockAndStaysSet() throws Exception {
    String key = new CooperationKey("test", "interrupt").getHashedKey();
    assertTrue(other.lockCooperationKey(key, Duration.ofMinutes(1)).isAcquired());
    CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
    Thread waiter = new Thread(() -> {
      try {
        configure(true, 5, 60).build("test").on(() -> "work").cooperate("interrupt");
      }
      catch (Exception e) {
        // Records the thread's interrupt flag at the time of failure; true means the flag was
        // still set after the cooperation failed.
        interrupted.complete(Thread.currentThread().isInterrupted());
      }
      // After the catch this does nothing; if no exception was thrown, it records false.
      interrupted.complete(false);
    });
    waiter.start();
    awaitPolling();
    // The interrupt is sent only once the waiter is polling, so it lands during the wait for the
    // lock.
    waiter.interrupt();
    try {
      assertTrue(interrupted.get(5, TimeUnit.SECONDS));
    }
    finally {
      // Released in finally, so a failed assertion does not leave the key held.
      other.releaseCooperationKey(key);
    }
  }

  private static Cooperation2Factory.Builder configure(final boolean clustered, final int retries, final int timeout) {
    // Fixes the fourth factory argument at 500 ms. The caller's timeout is read as seconds.
    return new DistributedCooperationFactoryImpl(registry, clustered, retries, Duration.ofMillis(500),
        Duration.ofSeconds(timeout)).configure();
  }

  private static <T> CompletableFuture<T> async(final Cooperation2.Builder<T> builder, final String action) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        return builder.cooperate(action);
      }
      catch (IOException e) {
        // cooperate throws IOException, which a Supplier cannot, so it is wrapped and becomes the
        // future's failure cause.
        throw new UncheckedIOException(e);
      }
    }, THREAD);
  }

  private static HttpResponse<String> upgrade(final String url) {
    try {
      return ClusterSupport.http("POST", url + "/v1/clustered/upgrade-database-schema", "admin", null);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Waits until a node asks whether a held key is free again (it found the key held and waits): the cooperation table
   * is locked until one of its queries queues behind the lock, and unlocked to let the query on, until it is that one.
   */
  private static void awaitPolling() throws Exception {
    // lock holds an exclusive table lock in an open transaction. watch reads pg_stat_activity for
    // sessions waiting on a Lock whose query mentions cooperation_lock.
    try (Connection lock = connection(); Connection watch = connection();
         Statement statement = lock.createStatement();
         PreparedStatement blocked = watch.prepareStatement("SELECT query FROM pg_stat_activity"
             + " WHERE wait_event_type = 'Lock' AND query LIKE '%cooperation_lock%'")) {
      // With auto-commit off, the table lock outlasts LOCK TABLE and is held until commit.
      lock.setAutoCommit(false);
      AtomicReference<String> query = new AtomicReference<>("");
      // Each round locks the table, waits up to 30 seconds for a query to queue behind the lock,
      // records its text and commits. The loop ends once a queued query contains SELECT TRUE,
      // which is taken as the check whether a held key is free.
      while (!query.get().contains("SELECT TRUE")) {
        statement.execute("LOCK TABLE cooperation_lock IN ACCESS EXCLUSIVE MODE");
        await(() -> {
          try (ResultSet rows = blocked.executeQuery()) {
            // Stores the text of the first blocked query and ends the await once a row is found.
            return rows.next() && query.getAndSet(rows.getString(1)) != null;
          }
          catch (Exception e) {
            throw new IllegalStateException(e);
          }
        }, 30);
        // Committing releases the table lock, so the queued queries proceed before the next round.
        lock.commit();
      }
    }
  }

  private static Connection connection() throws Exception {
    // Opened through the node's own data session supplier for the "nexus" store, so these
    // connections reach the same database as the nodes.
    return node.context().getBean(DataSessionSupplier.class).openConnection("nexus");
  }
}
