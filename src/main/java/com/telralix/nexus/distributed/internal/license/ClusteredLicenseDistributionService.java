package com.telralix.nexus.distributed.internal.license;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.LicenseChangedEvent;
import com.telralix.nexus.licensing.ext.LicenseChangedWrapperEvent;
import com.telralix.nexus.licensing.ext.LicenseManager;
import com.telralix.nexus.licensing.ext.LicenseSource;
import com.telralix.nexus.licensing.ext.LicenseUninstallEvent;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.Duration;

import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Ensures license updates are propagated cluster wide
 */
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@Component
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@Singleton
@ConditionalOnEdition(pro = true)
public class ClusteredLicenseDistributionService
  extends StateGuardLifecycleSupport
  implements EventAware, EventAware.Asynchronous
{
/**
 * Also used as the only cache key, so the cache holds at most one license.
 */
@VisibleForTesting
static final String CACHE_NAME = "nexus-license";

private final EventManager eventManager;
private final LicenseManager licenseManager;

private final NexusCache<String, byte[]> licenseCache;

@Inject
public ClusteredLicenseDistributionService(
    final EventManager eventManager,
    final LicenseManager licenseManager,
    final CacheManager<String, byte[]> cacheManager)
{
  this.eventManager = Preconditions.checkNotNull(eventManager);
  this.licenseManager = Preconditions.checkNotNull(licenseManager);

  // Cached bytes expire after seven days; after that, a starting node finds nothing to install.
  this.licenseCache = Preconditions.checkNotNull(cacheManager).getCache(
      CACHE_NAME, String.class, byte[].class,
      new Duration(TimeUnit.DAYS, 7));
}

@Override
protected void doStart() {
  // Uses the CACHE source so the resulting change event is ignored below instead of being cached
  // and broadcast again. Failures are logged and not thrown, so startup goes on.
  try {
    tryInstallLicense(false, LicenseSource.CACHE);
  } catch (Exception e) {
    log.error("Failed to update using cached license", e);
  }
}

/**
 * Caches the installed license when the event was not from the cache
 */
@Subscribe
public void on(final LicenseChangedWrapperEvent wrapperEvent) {
  if (EventHelper.isReplicating()) {
    // replicated from another node, which already cached and broadcast the license
    return;
  }

  // Re-caching a license that was just read from the cache would only broadcast it again.
  if (wrapperEvent.getLicenseSource() == LicenseSource.CACHE) {
    log.debug("Ignoring license installed from cache");
    return;
  }

  LicenseChangedEvent event = wrapperEvent.getLicenseChangedEvent();
  if (event.isLicenseInstalled() && event.isLicenseValid()) {
    log.debug("Caching license");
    // The license is cached before the broadcast because receiving nodes read the bytes from the
    // cache, not from the event.
    licenseCache.put(CACHE_NAME, licenseManager.getLicenseFile());

    // broadcast license installed to the other nodes
    eventManager.post(new BroadcastLicenseSetEvent(wrapperEvent.getLicenseSource()));
  }
  else {
    log.debug("Invalid or no license, clearing cache");
    // This keeps a starting node from installing an invalid or removed license.
    licenseCache.remove(CACHE_NAME);
  }
}

/**
 * Removes the cached license when a license is uninstalled
 */
@Subscribe
public void on(final LicenseUninstallEvent wrapperEvent) {
  log.debug("License uninstalled, removing cached license");
  licenseCache.remove(CACHE_NAME);
}

/**
 * Installs or replaces local license with license provided by remote node
 */
@Subscribe
public void on(final BroadcastLicenseSetEvent event) {
  if (!EventHelper.isReplicating()) {
    // the broadcast originated from this node, which already has the license
    return;
  }

  log.debug("Remote license installed event");
  try {
    // Forced: a license installed elsewhere replaces the local one even if it is not yet effective
    // or expires sooner.
    tryInstallLicense(true, event.getSource());
  }
  catch (Exception e) {
    log.error("Unable to install license provided by remote node {}", event.getRemoteNodeId(), e);
  }
}

/**
 * Installs the cached license; unless forced, only when it is already effective
 * and does not expire before the installed license
 */
private void tryInstallLicense(final boolean force, final LicenseSource source) throws IOException {
  Optional<byte[]> bytes = licenseCache.get(CACHE_NAME);
  if (!bytes.isPresent()) {
    log.debug("Found no license in cache");
    // no cached license
    return;
  }
  // These checks only guard the startup path, where a stale cached license must not replace a
  // newer local one.
  if (!force) {
    ProductLicenseKey license = licenseManager.getLicenseDetails(new ByteArrayInputStream(bytes.get()));
    // A license whose effective date is exactly now counts as effective and is installed.
    if (new Date().before(license.getEffectiveDate())) {
      log.debug("Cached license has a future effective date");
      // License is not yet effective, don't install
      return;
    }
    // Equal expiration dates pass, so the cached license is installed.
    if (licenseManager.getLicenseDetails().getExpirationDate().after(license.getExpirationDate())) {
      log.debug("Installed license has an expiration after the cached license");
      // Don't install the cached license if it has an expiration prior to the current license.
      return;
    }
  }
  licenseManager.installLicense(bytes.get(), source);
}
}
