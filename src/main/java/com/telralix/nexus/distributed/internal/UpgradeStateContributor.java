/*
 * Supplies the UI state entry "dbUpgrade" to users who hold every permission. It holds a
 * currentState string and the progress message. The progress comes from
 * DistributedMigrationDatabaseV1ApiResource.getProgress, called in-process through a single-entry
 * Guava cache that expires ten seconds after loading. Either upgrade event clears that cache, so
 * the next getState reloads it. toUiState turns the API migration state into a UI string. It
 * compares the versions that active nodes report in their heartbeats and checks how long ago the
 * application was built.
 */
package com.telralix.nexus.distributed.internal;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.distributed.event.DistributedUpgradeEvent;
import com.telralix.nexus.distributed.internal.rest.ApiClusterDatabaseMigrationResultDTO;
import com.telralix.nexus.distributed.internal.rest.DistributedMigrationDatabaseV1ApiResource;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.SecurityHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * State contributor for migration status
 */
@Singleton
@Named
public class UpgradeStateContributor
    extends ComponentSupport
    implements StateContributor, EventAware, EventAware.Asynchronous
{
  /**
   * The constants from here through VERSION_MISMATCH are the values toUiState can return as
   * currentState; toUiState can also return null.
   */
  private static final String NEEDS_UPGRADE = "needsUpgrade";

  private static final String UPGRADE_IN_PROGRESS = "nexusUpgradeInProgress";

  private static final String UPGRADE_ERROR = "nexusUpgradeError";

  private static final String UPGRADE_COMPLETE = "nexusUpgradeComplete";

  private static final String NEEDS_UPGRADE_PLUS_1_YEAR = "nexusNeedsUpgrade1Year";

  private static final String NEEDS_PLUS_18_MONTHS_UPGRADE = "nexusNeeds18MonthsUpgrade";

  private static final String VERSION_MISMATCH = "versionMismatch";

  private static final String UPGRADE_STATE = "dbUpgrade";

  /**
   * Used both as the only cache key and as the inner map key.
   */
  private static final String CURRENT_STATE = "currentState";

  private static final String MESSAGE = "message";

  private final SecurityHelper securityHelper;

  private final NodeHeartbeatManager heartbeatManager;

  /**
   * Both dates take the first ten characters of the build timestamp as an ISO yyyy-MM-dd date. If
   * the timestamp is shorter or not in that form, the constructor throws.
   */
  private final LocalDate oneYearExpirationDate;

  private final LocalDate expirationDate18Months;

  private final LoadingCache<String, ApiClusterDatabaseMigrationResultDTO> cache;

  @Inject
  public UpgradeStateContributor(
      final SecurityHelper securityHelper,
      final DistributedMigrationDatabaseV1ApiResource upgradeResource,
      final NodeHeartbeatManager heartbeatManager,
      final ApplicationVersion applicationVersion)
  {
    this.securityHelper = checkNotNull(securityHelper);
    this.heartbeatManager = checkNotNull(heartbeatManager);
    this.oneYearExpirationDate = LocalDate.parse(checkNotNull(applicationVersion).getBuildTimestamp().substring(0, 10))
        .plusYears(1);
    this.expirationDate18Months =
        LocalDate.parse(checkNotNull(applicationVersion).getBuildTimestamp().substring(0, 10)).plusMonths(18);

    // Calls to getState within ten seconds of a load reuse the same getProgress result unless an
    // event invalidates it first.
    cache = CacheBuilder.newBuilder()
        .expireAfterWrite(Duration.ofSeconds(10))
        .build(new ProgressCacheLoader(checkNotNull(upgradeResource)));
  }

  @Override
  public Map<String, Object> getState() {
    // Callers without full permission get an empty map: no "dbUpgrade" key, and no cache load.
    if (!securityHelper.isAllPermitted()) {
      return Collections.emptyMap();
    }
    // If the loader throws, getUnchecked rethrows it wrapped in an unchecked exception, and
    // getState fails.
    ApiClusterDatabaseMigrationResultDTO state = cache.getUnchecked(CURRENT_STATE);

    // A HashMap is used because toUiState can return null, and ImmutableMap rejects null values.
    Map<String, Object> result = new HashMap<>();
    result.put(CURRENT_STATE, toUiState(state));
    result.put(MESSAGE, state.getMessage());

    return ImmutableMap.of(UPGRADE_STATE, result);
  }

  /**
   * Handlers may run concurrently; invalidateAll is safe on a Guava cache, and the next getState
   * reloads.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final DistributedUpgradeEvent event) {
    log.debug("Clearing cache {}", event);
    cache.invalidateAll();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final UpgradeResultChangedEvent event) {
    log.debug("Clearing cache {}", event);
    cache.invalidateAll();
  }

  private String toUiState(final ApiClusterDatabaseMigrationResultDTO state) {
    // True only when the active heartbeats report exactly one distinct "version". An empty node
    // list gives 0 and so false. A node without a version contributes null as its own distinct
    // value. Example: versions A, A, B give 2 distinct values, so false.
    boolean versionsMatch = heartbeatManager.getActiveNodeHeartbeatData()
        .stream()
        .map(NodeHeartbeat::nodeInfo)
        .map(nodeInfo -> nodeInfo.get("version"))
        .distinct()
        .count() == 1;

    switch (state.getState()) {
      case MIGRATION_REQUIRED:
        // A required migration is reported as a mismatch while nodes run different versions.
        return versionsMatch ? NEEDS_UPGRADE : VERSION_MISMATCH;
      case MIGRATION_IN_PROGRESS:
        return UPGRADE_IN_PROGRESS;
      case MIGRATION_FAILED:
        return UPGRADE_ERROR;
      case MIGRATION_FAILED_RETRYABLE:
        return UPGRADE_ERROR;
      case MIGRATION_SUCCEED:
        return UPGRADE_COMPLETE;
      case MIGRATION_NOT_REQUIRED:
      default:
        // The 18-month check must come first. Any date past 18 months is also past one year, so
        // reversing the order would never return the 18-month state. isBefore is strict, so
        // nothing is flagged on the expiration day itself.
        if (versionsMatch && expirationDate18Months.isBefore(LocalDate.now())) {
          return NEEDS_PLUS_18_MONTHS_UPGRADE;
        }
        if (versionsMatch && oneYearExpirationDate.isBefore(LocalDate.now())) {
          return NEEDS_UPGRADE_PLUS_1_YEAR;
        }
        if (!versionsMatch) {
          return VERSION_MISMATCH;
        }
        // Matching versions on a recent build give a null currentState while the message is still
        // sent.
        return null;
    }
  }

  /**
   * The loader ignores its key, since only CURRENT_STATE is ever requested. It is an inner class
   * so it can use the outer logger.
   */
  private class ProgressCacheLoader extends CacheLoader<String, ApiClusterDatabaseMigrationResultDTO>
  {
    private final DistributedMigrationDatabaseV1ApiResource upgrade;

    private ProgressCacheLoader(final DistributedMigrationDatabaseV1ApiResource upgrade) {
      this.upgrade = upgrade;
    }

    @Override
    public ApiClusterDatabaseMigrationResultDTO load(final String key) throws Exception {
      log.debug("Populating cache");
      return upgrade.getProgress();
    }
  }
}
