package com.telralix.nexus.distributed.internal.upgrade.ui;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.event.DistributedUpgradeEvent;
import com.telralix.nexus.distributed.internal.upgrade.UpgradeResultChangedEvent;
import com.telralix.nexus.distributed.internal.upgrade.rest.ApiClusterDatabaseMigrationResultDTO;
import com.telralix.nexus.distributed.internal.upgrade.rest.DistributedMigrationDatabaseV1ApiResource;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.SecurityHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Contributes the state that the UI uses to decide whether or not to show the "Needs Upgrade" splash screen and
 * associated error messages. State is only made visible to users who are granted all permissions.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true)
@ConditionalOnProperty(
    name = "nexus.zero.downtime.enabled",
    havingValue = "true")
public class UpgradeStateContributor
    extends ComponentSupport
    implements StateContributor, EventAware, EventAware.Asynchronous
{
  /**
   * Client should show a view indicating that an upgrade is required.
   */
  private static final String NEEDS_UPGRADE = "needsUpgrade";
  
  /**
   * Client should show a view indicating that an upgrade is currently in progress.
   */
  private static final String UPGRADE_IN_PROGRESS = "nexusUpgradeInProgress";
  
  /**
   * Client should show a view indicating that the upgrade has encountered an error.
   */
  private static final String UPGRADE_ERROR = "nexusUpgradeError";
  
  /**
   * Client should show a view indicating that the upgrade has completed successfully.
   */
  private static final String UPGRADE_COMPLETE = "nexusUpgradeComplete";
  
  /**
   * Client should show a view indicating that the version is at least one year old.
   */
  private static final String NEEDS_UPGRADE_PLUS_1_YEAR = "nexusNeedsUpgrade1Year";
  
  /**
   * Client should show a view indicating that the version is at least 18 months old.
   */
  private static final String NEEDS_PLUS_18_MONTHS_UPGRADE = "nexusNeeds18MonthsUpgrade";
  
  /**
   * Client should show a view indicating a version mismatch between nodes.
   */
  private static final String VERSION_MISMATCH = "versionMismatch";
  
  /**
   * Top level key for upgrade state properties.
   */
  private static final String UPGRADE_STATE = "dbUpgrade";
  
  /**
   * Key for the current state of the upgrade.
   */
  private static final String CURRENT_STATE = "currentState";
  
  /**
   * Key for the upgrade message.
   */
  private static final String MESSAGE = "message";
  
  private final SecurityHelper securityHelper;
  
  private final NodeHeartbeatManager heartbeatManager;
  
  private final LocalDate oneYearExpirationDate;
  
  private final LocalDate expirationDate18Months;
  
  /**
   * Holds a single entry, always keyed by CURRENT_STATE.
   */
  private final LoadingCache<String, ApiClusterDatabaseMigrationResultDTO> cache;
  
  @Inject
  public UpgradeStateContributor(
      final SecurityHelper securityHelper,
      final DistributedMigrationDatabaseV1ApiResource upgradeResource,
      final NodeHeartbeatManager heartbeatManager,
      final ApplicationVersion applicationVersion)
  {
    this.securityHelper = Preconditions.checkNotNull(securityHelper);
    this.heartbeatManager = Preconditions.checkNotNull(heartbeatManager);
    // Only the first ten characters of the build timestamp are parsed, as an ISO yyyy-MM-dd date.
    // A shorter or differently shaped timestamp throws here and fails construction. A build in
    // month 3 gives month 3 of the next year here, and month 9 of the next year for the 18-month
    // date.
    this.oneYearExpirationDate = LocalDate.parse(
        Preconditions.checkNotNull(applicationVersion).getBuildTimestamp().substring(0, 10)).plusYears(1);
    this.expirationDate18Months = LocalDate.parse(
        Preconditions.checkNotNull(applicationVersion).getBuildTimestamp().substring(0, 10)).plusMonths(18);
    // upgrade progress is cached for 10 seconds between reloads
    this.cache = CacheBuilder.newBuilder()
        .expireAfterWrite(Duration.ofSeconds(10))
        .build(new ProgressCacheLoader(Preconditions.checkNotNull(upgradeResource)));
  }
  
  @Override
  public Map<String, Object> getState() {
    // Callers without all permissions get an empty map, so the client never sees the dbUpgrade
    // key.
    if (!securityHelper.isAllPermitted()) {
      return Collections.emptyMap();
    }
    
    // A checked exception from getProgress is rethrown by getUnchecked as
    // UncheckedExecutionException.
    ApiClusterDatabaseMigrationResultDTO state = cache.getUnchecked(CURRENT_STATE);
    
    // Uses a HashMap because toUiState and getMessage may return null, and ImmutableMap rejects
    // null values.
    Map<String, Object> result = new HashMap<>();
    result.put(CURRENT_STATE, toUiState(state));
    result.put(MESSAGE, state.getMessage());
    
    return ImmutableMap.of(UPGRADE_STATE, result);
  }
  
  /**
   * Both upgrade events drop the cached progress, so the next getState reloads it immediately
   * instead of waiting up to 10 seconds.
   */
  @AllowConcurrentEvents
  @Subscribe
  public void on(final DistributedUpgradeEvent event) {
    log.debug("Clearing cache {}", event);
    cache.invalidateAll();
  }
  
  @AllowConcurrentEvents
  @Subscribe
  public void on(final UpgradeResultChangedEvent event) {
    log.debug("Clearing cache {}", event);
    cache.invalidateAll();
  }
  
  private String toUiState(final ApiClusterDatabaseMigrationResultDTO state) {
    // Versions match only when the active nodes report exactly one distinct version. With no
    // active nodes the count is 0, which is treated as a mismatch. Heartbeats are read on every
    // call and are not cached.
    boolean versionsMatch = 1 == heartbeatManager.getActiveNodeHeartbeatData()
        .stream()
        .map(NodeHeartbeat::nodeInfo)
        .map(nodeInfo -> nodeInfo.get("version"))
        .distinct()
        .count();
    
    switch (state.getState()) {
      // For the required and succeeded states, a version mismatch takes precedence over the
      // state's own view.
      case MIGRATION_REQUIRED:
        return versionsMatch ? NEEDS_UPGRADE : VERSION_MISMATCH;
      case MIGRATION_IN_PROGRESS:
        return UPGRADE_IN_PROGRESS;
      case MIGRATION_FAILED:
        return UPGRADE_ERROR;
      // Retryable and non-retryable failures show the same error view.
      case MIGRATION_FAILED_RETRYABLE:
        return UPGRADE_ERROR;
      case MIGRATION_SUCCEED:
        return versionsMatch ? UPGRADE_COMPLETE : VERSION_MISMATCH;
      default:
        // Any other state falls through to the age checks. The 18-month check comes first so that
        // the older threshold wins. isBefore is strict, so no age warning appears on the expiry
        // day itself. Returns null when nothing applies.
        if (versionsMatch && expirationDate18Months.isBefore(LocalDate.now())) {
          return NEEDS_PLUS_18_MONTHS_UPGRADE;
        }
        if (versionsMatch && oneYearExpirationDate.isBefore(LocalDate.now())) {
          return NEEDS_UPGRADE_PLUS_1_YEAR;
        }
        if (!versionsMatch) {
          return VERSION_MISMATCH;
        }
        return null;
    }
  }
  
  /**
   * Ignores the key; every load calls getProgress.
   */
  private class ProgressCacheLoader
      extends CacheLoader<String, ApiClusterDatabaseMigrationResultDTO>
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
