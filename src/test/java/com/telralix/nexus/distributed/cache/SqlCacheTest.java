/*
 * Tests the SQL cache on two nodes: one in this JVM and one forked after the expired, live and
 * licence entries are seeded. Tests use the in-JVM node's SqlCacheManager and check row counts
 * directly in sql_cache.
 */
package com.telralix.nexus.distributed.cache;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Optional;

import javax.cache.expiry.Duration;

import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.host.Node;

import static com.telralix.nexus.distributed.ClusterSupport.query;
import static java.util.concurrent.TimeUnit.DAYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL cache: entries in the shared database by cache name and key, each with its expiry.
 */
class SqlCacheTest
{
  private static final Duration DAY = new Duration(DAYS, 1);

  private static Node node;

  private static ChildNode other;

  @BeforeAll
  static void startCluster() throws Exception {
    // Runs before the node starts, because it drops every table.
    ClusterSupport.resetDatabase();
    // clean-up job every minute, deletes in pages of two
    node = ClusterSupport.startNode(ClusterSupport.settings(
        "nexus.datastore.sql.cache.clearInterval", "1", "nexus.content.deleteBatchSize", "2"));
    // three expired entries for the clean-up job's first run, a minute after the node started
    for (int i = 0; i < 3; i++) {
      // A ZERO expiry makes these entries expired as soon as they are written.
      cache("expired", String.class, String.class, Duration.ZERO).put("k" + i, "v");
    }
    cache("live", String.class, String.class, DAY).put("k", "v");
    // the other node's licence sharing reads this entry when it starts
    cache("nexus-license", String.class, byte[].class, DAY).put("nexus-license", new byte[]{1, 2, 3});
    other = ClusterSupport.forkNode(ClusterSupport.settings());
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @Test
  void valuePutOnOneNodeIsReadBackOnTheOther() {
    // the other node found the bytes and gave them to its licence manager, which refuses every licence
    assertTrue(other.printed("Failed to update using cached license"), String.join("\n", other.output));
    // Both messages are matched as substrings of the child's captured output.
    assertTrue(other.printed("Licence refused"));
  }

  @Test
  void removeDropsOneKeyAndRemoveAllClearsOnlyItsOwnCache() {
    SqlCache<String, String> first = cache("first", String.class, String.class, DAY);
    SqlCache<String, String> second = cache("second", String.class, String.class, DAY);
    for (int i = 0; i < 5; i++) {
      first.put("k" + i, "first" + i);
    }
    second.put("k0", "second0");
    // k0 exists in both caches with different values, so entries are kept apart by cache name.
    assertEquals(Optional.of("first0"), first.get("k0"));

    first.remove("k1");
    assertEquals(Optional.empty(), first.get("k1"));
    assertEquals(Optional.of("first2"), first.get("k2"));

    first.removeAll();
    // Counts rows in the table itself, not cache misses. Five puts and one remove leave four rows
    // for removeAll.
    assertEquals(0, rows("first"));
    assertEquals(Optional.of("second0"), second.get("k0"));

    node.context().getBean(SqlCacheManager.class).destroyCache("second");
    assertEquals(0, rows("second"));
  }

  @Test
  void expiredEntryIsMissedAndDeletedByThePeriodicJob() throws Exception {
    SqlCache<String, String> expired = cache("expired", String.class, String.class, Duration.ZERO);
    expired.put("k", "v");
    // The put wrote a row, but a get on an expired entry is still a miss.
    assertEquals(Optional.empty(), expired.get("k"));

    // 75 seconds covers the one-minute job interval with some margin, and the live entry must
    // survive that run.
    ClusterSupport.await(() -> rows("expired") == 0, 75);
    assertEquals(Optional.of("v"), cache("live", String.class, String.class, DAY).get("k"));
  }

  @Test
  void keyOrValueThatCannotBeSerializedIsLoggedAndReadAsMiss() {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Standard error is captured so the logged cache errors can be checked.
    System.setErr(new PrintStream(log, true));
    try {
      // Jackson serializes no object without properties
      SqlCache<Object, String> objects = cache("objects", Object.class, String.class, DAY);
      objects.put(new Object(), "v");
      assertEquals(Optional.empty(), objects.get(new Object()));
      // The failed put left no row behind.
      assertEquals(0, rows("objects"));

      cache("typed", String.class, String.class, DAY).put("k", "text");
      // Reading the stored "text" as an Integer fails, and the failure is reported as a miss
      // rather than thrown.
      assertEquals(Optional.empty(), cache("typed", String.class, Integer.class, DAY).get("k"));
    }
    finally {
      // Restored in finally, and the captured text is echoed to the real stream.
      System.setErr(err);
      err.print(log);
    }
    assertTrue(log.toString().contains("An error occurred during pushing cache item"), log.toString());
    assertTrue(log.toString().contains("An error occurred during pulling cache item"), log.toString());
  }

  @SuppressWarnings("unchecked")
  private static <K, V> SqlCache<K, V> cache(
      final String name,
      final Class<K> keyType,
      final Class<V> valueType,
      final Duration expiry)
  {
    return (SqlCache<K, V>) node.context().getBean(SqlCacheManager.class).getCache(name, keyType, valueType, expiry);
  }

  private static int rows(final String cacheName) {
    // query returns count(*) as text, so the single row is parsed.
    return Integer.parseInt(query("SELECT count(*) FROM sql_cache WHERE cache_name = ?", cacheName).get(0));
  }
}
