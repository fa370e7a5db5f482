/*
 * Coordinates a database schema upgrade across cluster nodes. At startup it exits if an upgrade is
 * flagged in progress, validates the deployment, migrates when the schema is missing or below the
 * baseline, and exits if the schema is newer than this build's migrations. initiate checks the
 * stored previous result, claims the in-progress flag, posts a version request that makes each
 * node write a heartbeat, then polls on a background thread until every active node has
 * heartbeated since the recorded start time. Matching versions lead to a migration; a mismatch,
 * timeout or interrupt posts a recoverable failure event. The outcome is stored and the
 * in-progress flag is cleared afterwards.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import com.google.common.base.Stopwatch;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.event.DistributedUpgradeEvent;
import com.telralix.nexus.distributed.event.DistributedUpgradeVersionRequestEvent;
import com.telralix.nexus.distributed.internal.DistributedEventPollInterval;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.flywaydb.core.api.MigrationVersion;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.common.upgrade.events.UpgradeCompletedEvent;
import org.sonatype.nexus.common.upgrade.events.UpgradeEventSupport;
import org.sonatype.nexus.common.upgrade.events.UpgradeFailedEvent;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.upgrade.UpgradeService;
import org.sonatype.nexus.upgrade.datastore.DeploymentValidator;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Manages the process of upgrading the database in a cluster of Nexus nodes.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.UPGRADE)
@Singleton
@ConditionalOnProperty(name = "nexus.zero.downtime.enabled", havingValue = "true")
public class ClusteredUpgradeServiceImpl
    extends StateGuardLifecycleSupport
    implements UpgradeService, EventAware
{
  private static final long SECOND_IN_MILLISECONDS = 1000;

  /**
   * Schema version that startup must reach; anything older is migrated before the
   * cluster-coordinated path applies.
   */
  private static final String BASELINE_VERSION = "2.0";

  private final DeploymentValidator deploymentValidator;

  private final NodeHeartbeatManager nodeHeartbeatManager;

  /**
   * Compared as a plain string with the "version" entry in each node's heartbeat info.
   */
  private final String applicationVersion;

  private final EventManager eventManager;

  private final UpgradeManager upgradeManager;

  private final UpgradeProgressStore upgradeProgressStore;

  /**
   * Twice the distributed event poll interval, in milliseconds.
   */
  private final long timeoutInMs;

  private final ExecutorService executorService;

  @Inject
  public ClusteredUpgradeServiceImpl(
      final ApplicationVersion applicationVersion,
      final DeploymentValidator deploymentValidator,
      final EventManager eventManager,
      final UpgradeManager upgradeManager,
      @Lazy final UpgradeProgressStore upgradeProgressStore,
      final NodeHeartbeatManager nodeHeartbeatManager,
      final DistributedEventPollInterval pollInterval)
  {
    this.applicationVersion = checkNotNull(applicationVersion).getVersion();
    this.deploymentValidator = checkNotNull(deploymentValidator);
    this.nodeHeartbeatManager = checkNotNull(nodeHeartbeatManager);
    this.eventManager = checkNotNull(eventManager);
    this.upgradeManager = checkNotNull(upgradeManager);
    this.upgradeProgressStore = checkNotNull(upgradeProgressStore);
    // Uses whole seconds of the poll interval: with a 5 second interval, 5 * 2 * 1000 gives a
    // 10000 ms wait for all nodes to respond.
    this.timeoutInMs = checkNotNull(pollInterval).get().getSeconds() * 2 * SECOND_IN_MILLISECONDS;
    // One worker thread, so completion checks submitted by startUpgrade run one at a time and
    // never overlap.
    this.executorService = Executors.newSingleThreadExecutor();
  }

  @PreDestroy
  public void shutdownExecutor() {
    // Stops new submissions; a completion check already running is not interrupted by this call.
    executorService.shutdown();
  }

  @Override
  protected void doStart() throws Exception {
    // A node joining mid-upgrade could run against a half-migrated schema, so the process exits
    // with status 1 instead.
    if (upgradeProgressStore.isInProgress()) {
      log.error("Nodes can not be started whilst an upgrade is in progress, shutting down");
      System.exit(1);
    }

    deploymentValidator.validate();
    Optional<MigrationVersion> currentVersion = upgradeManager.getCurrentVersion();

    // Both a missing version and one below 2.0 trigger a full migrate here; for example, a current
    // version of 1.5 fails isAtLeast("2.0") and is migrated at startup.
    if (!currentVersion.isPresent() || !currentVersion.get().isAtLeast(BASELINE_VERSION)) {
      // Queries the version again only for the log message, using "missing" when none is recorded.
      String version = upgradeManager.getCurrentVersion().map(MigrationVersion::getVersion).orElse("missing");

      log.info(
          "No current database stage detected or current version less than {}. Version: {}. Upgrading during startup.",
          BASELINE_VERSION, version);
      upgradeManager.migrate();
    }

    // Runs after any startup migrate; exit status 2 distinguishes this case from the in-progress
    // exit above.
    if (isSchemaVersionAhead()) {
      log.info("The database schema is further ahead than the migrations this instance knows about");
      System.exit(2);
    }

    upgradeManager.checkBaseline(BASELINE_VERSION);
  }

  /**
   * True only when both versions exist and the current one is strictly newer; for example, current
   * 2.5 against a highest known migration of 2.4 returns true.
   */
  private boolean isSchemaVersionAhead() {
    return upgradeManager.getCurrentVersion().isPresent()
        && upgradeManager.getMaxMigrationVersion().isPresent()
        && upgradeManager.getCurrentVersion().get().isNewerThan(upgradeManager.getMaxMigrationVersion().get().getVersion());
  }

  @Override
  public void initiate(final String user) throws UpgradeRequestException {
    log.debug("Received a request to start an upgrade by {}", user);

    // Only failures whose recoverable flag is not TRUE block a new attempt; a null flag counts as
    // non-recoverable, so such a result has to be cleared through clearResult first.
    Optional<String> nonRecoverableErrorMessage = upgradeProgressStore.getResult()
        .filter(ClusteredUpgradeServiceImpl::isNonRecoverableError)
        .map(ClusterDatabaseUpgradeResult::getMessage);

    if (nonRecoverableErrorMessage.isPresent()) {
      log.warn("Unable to initiate upgrade due to unrecoverable failure in previous attempt: {}", nonRecoverableErrorMessage.get());
      throw new UpgradeRequestException(
          "A previous upgrade failed and cannot be recovered. Please contact support for assistance.");
    }

    // A false return is taken to mean that another upgrade already holds the flag, so no second
    // completion check is started.
    if (!upgradeProgressStore.setInProgress()) {
      log.debug("Unable to initiate upgrade, already in progress");
      throw new UpgradeRequestException("Previous upgrade is still in progress");
    }

    // Runs only after the flag has been claimed, so the background check always has a flag to
    // clear when it ends.
    startUpgrade(user);
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = "STARTED")
  public void on(final DistributedUpgradeVersionRequestEvent event) {
    log.debug("Received a version request");

    // Refreshing the heartbeat is this node's answer to the version request; the initiating node
    // reads it through getActiveNodeHeartbeatData.
    nodeHeartbeatManager.writeHeartbeat();
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = "STARTED")
  public void on(final DistributedUpgradeEvent event) {
    // Logging only, and only for events replicated from other nodes while debug is on; no state
    // changes here.
    if (log.isDebugEnabled() && EventHelper.isReplicating()) {
      ClusterDatabaseUpgradeResult result = event.getResult();
      log.debug("Remote upgrade successful:{} recoverable:{} message:{}", result.isSuccessful(), result.isRecoverable(),
          result.getMessage());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = "STARTED")
  public void on(final UpgradeEventSupport event) {
    // Any subtype other than failed or completed is logged as a start.
    if (log.isDebugEnabled() && EventHelper.isReplicating()) {
      if (event instanceof UpgradeFailedEvent) {
        log.debug("Remote upgrade failed: {}", ((UpgradeFailedEvent) event).getErrorMessage());
      }
      else if (event instanceof UpgradeCompletedEvent) {
        log.debug("Remote upgrade completed: {}", event.getSchemaVersion());
      }
      else {
        log.debug("Remote upgrade started");
      }
    }
  }

  private void startUpgrade(final String user) {
    // The request is posted before polling begins, so nodes can start writing fresh heartbeats
    // while the first poll runs.
    eventManager.post(new DistributedUpgradeVersionRequestEvent());
    executorService.submit(() -> checkForCompletion(user));
  }

  private static boolean isNonRecoverableError(final ClusterDatabaseUpgradeResult result) {
    // For example, an error with recoverable set to true returns false, while an error with
    // recoverable left null returns true.
    return result.isError() && !Boolean.TRUE.equals(result.isRecoverable());
  }

  /**
   * Runs as a thread to continually poll for response containing current versions.
   */
  void checkForCompletion(final String user) {
    long startTime = System.currentTimeMillis();
    ClusterDatabaseUpgradeResult result = null;
    try {
      while (true) {
        // The timeout is checked before each poll and the loop sleeps one second between polls, so
        // a 10000 ms timeout allows about ten polls.
        if (System.currentTimeMillis() - startTime > timeoutInMs) {
          throw new TimeoutException();
        }

        Collection<NodeHeartbeat> activeNodeHeartbeatData = nodeHeartbeatManager.getActiveNodeHeartbeatData();

        // Until every active node has heartbeated after the start time, the loop keeps sleeping
        // and retrying.
        if (haveAllResponded(activeNodeHeartbeatData)) {
          if (checkAllVersionsReceivedAndMatch(activeNodeHeartbeatData)) {
            log.debug("Starting upgrade");

            Stopwatch started = Stopwatch.createStarted();
            // Passes the "nodeId" entry from each active node's heartbeat info to migrate as the
            // participating nodes.
            upgradeManager.migrate(user, activeNodeHeartbeatData.stream()
                .map(NodeHeartbeat::nodeInfo)
                .map(nodeInfo -> nodeInfo.get("nodeId").toString())
                .collect(Collectors.toList()));
            log.debug("Upgrade complete in {}", started.elapsed());
            // A success is only stored and is not posted as a DistributedUpgradeEvent.
            result = new ClusterDatabaseUpgradeResult("Upgrade complete");
            return;
          }
          log.info("Not all nodes are on the same version is the initiating node");
          // Marked recoverable, so a later initiate is allowed once nodes run matching versions.
          result = new ClusterDatabaseUpgradeResult("Not all nodes are on the same version", true);
          eventManager.post(new DistributedUpgradeEvent(result));
          return;
        }

        Thread.sleep(SECOND_IN_MILLISECONDS);
      }
    }
    // This allows us to trap the timeout and notify all nodes in the cluster
    catch (InterruptedException e) {
      log.warn("Upgrade check interrupted", e);
      result = new ClusterDatabaseUpgradeResult("Upgrade check interrupted", true);
      eventManager.post(new DistributedUpgradeEvent(result));
    }
    catch (TimeoutException e) {
      log.warn("Timed out waiting for responses from all other nodes");
      result = new ClusterDatabaseUpgradeResult("Timed out waiting for responses from all other nodes", true);
      eventManager.post(new DistributedUpgradeEvent(result));
    }
    catch (Exception e) {
      // This allows us to trap any failure during migration
      log.warn("Failed to migrate", e);
      // Any other Exception, including one thrown by migrate, is recorded as non-recoverable and
      // is not posted, which blocks later initiate calls until the result is cleared.
      result = new ClusterDatabaseUpgradeResult("An error occurred during migration: " + e.getMessage(), false);
    }
    finally {
      // result stays null only when a Throwable that is not an Exception escapes; then nothing is
      // stored, but the flag below is still cleared.
      if (result != null) {
        upgradeProgressStore.setResult(result);
      }

      // Always clears the flag, so a failed check does not leave doStart exiting on every later
      // node start.
      upgradeProgressStore.clearInProgress();
    }
  }

  private boolean haveAllResponded(final Collection<NodeHeartbeat> nodeVersions) {
    // With no recorded start time this returns false and the loop keeps polling until the timeout.
    // Each heartbeat must be strictly after the start time, and an empty collection passes once a
    // start time exists.
    Optional<OffsetDateTime> startTime = upgradeProgressStore.getStartTime();
    return startTime
        .filter(offsetDateTime -> nodeVersions.stream()
            .allMatch(node -> node.heartbeatTime().isAfter(offsetDateTime)))
        .isPresent();
  }

  private boolean checkAllVersionsReceivedAndMatch(final Collection<NodeHeartbeat> nodeVersions) {
    return nodeVersions.stream().allMatch(node -> {
      Map<String, Object> nodeInfo = node.nodeInfo();

      // A node without a "version" entry fails the match, so the upgrade ends as a recoverable
      // mismatch.
      return nodeInfo.containsKey("version") && nodeInfo.get("version").toString().equals(applicationVersion);
    });
  }

  @Override
  public boolean requiresMigration() {
    return upgradeManager.requiresMigration();
  }

  @Override
  public boolean isInProgress() {
    return upgradeProgressStore.isInProgress();
  }

  public Optional<ClusterDatabaseUpgradeResult> getClusterDatabaseUpgradeResult() {
    return upgradeProgressStore.getResult();
  }

  @Override
  public boolean clearResult(final boolean forceClear) {
    // The forceClear flag is passed on unchanged, and the store decides whether the result is
    // removed.
    return upgradeProgressStore.clearResult(forceClear);
  }
}
