/*
 * Checks how licence changes on the in-JVM node are shared: the service writes the licence into
 * the SQL cache under CACHE_NAME and posts BroadcastLicenseSetEvent, which the child picks up and
 * tries to install from the cache. The tests read the shared database directly: cachedLicence()
 * returns the stored value as text and broadcasts() counts broadcast rows whose data contains
 * USER. Each test puts three bytes into the cache first, so an overwrite or a clear is visible,
 * and compares counts against a baseline taken at its start.
 */
package com.telralix.nexus.distributed.internal.license;


import javax.cache.expiry.Duration;

import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import com.telralix.nexus.licensing.ext.LicenseChangedEvent;
import com.telralix.nexus.licensing.ext.LicenseChangedWrapperEvent;
import com.telralix.nexus.licensing.ext.LicenseUninstallEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.host.Node;

import static com.telralix.nexus.distributed.ClusterSupport.query;
import static com.telralix.nexus.distributed.internal.license.ClusteredLicenseDistributionService.CACHE_NAME;
import static com.telralix.nexus.licensing.ext.LicenseSource.CACHE;
import static com.telralix.nexus.licensing.ext.LicenseSource.USER;
import static java.util.concurrent.TimeUnit.DAYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Licence sharing through the SQL cache, behind the host's licence manager stand-in that refuses every licence.
 */
class ClusteredLicenseDistributionServiceTest
{
  /** The cached bytes as JSON. */
  private static final String LICENCE_JSON = "\"AQID\"";

  private static Node node;

  private static ChildNode other;

  /**
   * The cache the service writes to; CACHE_NAME is both the cache name and the entry key.
   */
  private static NexusCache<String, byte[]> licence;

  @BeforeAll
  @SuppressWarnings("unchecked")
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    node = ClusterSupport.startNode(ClusterSupport.settings());
    // Only the child polls events quickly, since it is the side that receives broadcasts.
    other = ClusterSupport.forkNode(ClusterSupport.settings("nexus.distributed.events.fetch.interval.seconds", "1"));
    licence = node.context().getBean(CacheManager.class)
        .getCache(CACHE_NAME, String.class, byte[].class, new Duration(DAYS, 1));
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @Test
  void validLicenceChangeIsCachedAndBroadcast() throws Exception {
    licence.put(CACHE_NAME, new byte[]{1, 2, 3});
    // The count includes rows from earlier tests in the shared database, so only an increase of
    // one is checked.
    int before = broadcasts();
    node.context().getBean(EventManager.class)
        .post(new LicenseChangedWrapperEvent(USER, new LicenseChangedEvent(true, true)));
    // the licence manager stand-in holds no licence file, so the cached licence is JSON null
    ClusterSupport.await(() -> "null".equals(cachedLicence()) && broadcasts() == before + 1, 15);
  }

  @Test
  void otherNodeInstallsTheCachedLicenceOnBroadcastAndIsRefused() throws Exception {
    // The child's refusal line names the in-JVM node as the licence's source.
    String line = "Unable to install license provided by remote node " + node.context().getBean(NodeAccess.class).getId();
    // Baseline, so refusals printed before this test are not counted.
    long refused = other.output.stream().filter(text -> text.contains(line)).count();
    licence.put(CACHE_NAME, new byte[]{1, 2, 3});
    node.context().getBean(EventManager.class).post(new BroadcastLicenseSetEvent(USER));
    ClusterSupport.await(() -> other.output.stream().filter(text -> text.contains(line)).count() > refused, 15);
    assertTrue(other.printed("java.io.IOException: Licence refused"));
  }

  @Test
  void invalidOrUninstalledLicenceClearsTheCacheUnlessTheChangeCameFromTheCacheOrAnotherNode() {
    ClusteredLicenseDistributionService service = node.context().getBean(ClusteredLicenseDistributionService.class);
    LicenseChangedWrapperEvent invalid = new LicenseChangedWrapperEvent(USER, new LicenseChangedEvent(true, false));
    licence.put(CACHE_NAME, new byte[]{1, 2, 3});
    // A change from the cache and a replicated change must both leave the entry in place, so the
    // three bytes are still stored afterwards.
    service.on(new LicenseChangedWrapperEvent(CACHE, new LicenseChangedEvent(true, false)));
    EventHelper.asReplicating(() -> service.on(invalid));
    assertEquals(LICENCE_JSON, cachedLicence());

    // The same invalid change, now local and from a user, clears the entry.
    service.on(invalid);
    assertNull(cachedLicence());

    licence.put(CACHE_NAME, new byte[]{1, 2, 3});
    // Uninstalling clears the entry too.
    service.on(new LicenseUninstallEvent());
    assertNull(cachedLicence());
  }

  /** The licence entry as stored in the shared database, or null when there is none. */
  private static String cachedLicence() {
    // convert_from turns the stored bytes into UTF-8 text; with no row the stream is empty and the
    // result is null.
    return query("SELECT convert_from(cache_value, 'UTF8') FROM sql_cache WHERE cache_name = ?", CACHE_NAME).stream()
        .findFirst().orElse(null);
  }

  private static int broadcasts() {
    // count(*) always returns one row, read here as text and parsed.
    return Integer.parseInt(query("SELECT count(*) FROM distributed_events WHERE event_type = ? AND event_data LIKE '%USER%'",
        BroadcastLicenseSetEvent.class.getName()).get(0));
  }
}
