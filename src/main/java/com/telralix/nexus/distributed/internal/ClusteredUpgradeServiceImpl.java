/*
 * Runs cluster-wide database migrations on a clustered node, and at startup stops the node if an
 * upgrade is running or the schema is ahead of it. initiate refuses the request if the stored
 * result is a non-recoverable failure or the shared in-progress marker cannot be taken. Otherwise
 * it posts a version request so every node writes a fresh heartbeat, and hands checkForCompletion
 * to a single background thread. That thread polls active heartbeats once per second until all are
 * newer than the marker's start time. It migrates only if every node reports this node's
 * application version, otherwise recording a recoverable failure in UpgradeProgressStore.
 */
package com.telralix.nexus.distributed.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.distributed.event.DistributedUpgradeEvent;
import com.telralix.nexus.distributed.event.DistributedUpgradeVersionRequestEvent;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.upgrade.UpgradeService;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.sonatype.nexus.upgrade.datastore.events.UpgradeCompletedEvent;
import org.sonatype.nexus.upgrade.datastore.events.UpgradeEventSupport;
import org.sonatype.nexus.upgrade.datastore.events.UpgradeFailedEvent;

/**
 * Performs migrations for a clustered node if the database is currently at "baseline" version.
 * If all nodes are not the same version as the initiating node migrations are not started.
 *
 */
@Named
@FeatureFlag(name = "nexus.datastore.clustered.enabled")
@ManagedLifecycle(phase = ManagedLifecycle.Phase.UPGRADE)
@Singleton
public class ClusteredUpgradeServiceImpl
    extends StateGuardLifecycleSupport
    implements UpgradeService, EventAware
{
  private static final long SECOND_IN_MILLISECONDS = 1000L;

  /**
   * Baseline schema version checked at startup.
   */
  private static final String BASELINE_VERSION = "2.0";

  private final NodeHeartbeatManager nodeHeartbeatManager;

  private final String applicationVersion;

  private final EventManager eventManager;

  private final UpgradeManager upgradeManager;

  private final UpgradeProgressStore upgradeProgressStore;

  private final long timeoutInMs;

  private final ExecutorService executorService;

  @Inject
  public ClusteredUpgradeServiceImpl(final ApplicationVersion applicationVersion,
                                     final EventManager eventManager,
                                     final UpgradeManager upgradeManager,
                                     final UpgradeProgressStore upgradeProgressStore,
                                     final NodeHeartbeatManager nodeHeartbeatManager,
                                     final DistributedEventPollInterval pollInterval)
  {
    this.applicationVersion = Preconditions.checkNotNull(applicationVersion).getVersion();
    this.nodeHeartbeatManager = Preconditions.checkNotNull(nodeHeartbeatManager);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.upgradeManager = Preconditions.checkNotNull(upgradeManager);
    this.upgradeProgressStore = Preconditions.checkNotNull(upgradeProgressStore);
    // Waits twice the poll interval, converted to milliseconds; a 5 second interval gives 5 * 2 *
    // 1000 = 10000 ms before checkForCompletion gives up.
    this.timeoutInMs = Preconditions.checkNotNull(pollInterval).get().getSeconds() * 2 * SECOND_IN_MILLISECONDS;
    // A single thread means upgrade checks submitted on this node run one after another, never in
    // parallel.
    this.executorService = Executors.newSingleThreadExecutor();
  }

  @PreDestroy
  public void shutdownExecutor() {
    // Stops accepting new checks; a check already submitted is left to run.
    executorService.shutdown();
  }

  @Override
  protected void doStart() throws Exception {
    // A node must not join while a live upgrade marker exists, so startup ends the process with
    // exit code 1.
    if (upgradeProgressStore.isInProgress()) {
      log.error("Nodes can not be started whilst an upgrade is in progress, shutting down");
      System.exit(1);
    }

    // An empty database has no current version; migrating first means the ahead check below
    // compares a real version.
    if (!upgradeManager.getCurrentVersion().isPresent()) {
      log.info("No current database stage detected. Upgrading during startup.");
      upgradeManager.migrate();
    }

    // Exit code 2 stops a node whose known migrations end below the version the database already
    // has.
    if (isSchemaVersionAhead()) {
      log.info("The database schema is further ahead than the migrations this instance knows about");
      System.exit(2);
    }

    // Runs last, once the schema is known to be neither missing nor ahead.
    upgradeManager.checkBaseline(BASELINE_VERSION);
  }

  private boolean isSchemaVersionAhead()
  {
    // False when either version is unknown, so a database without a version or a node without
    // migrations never counts as ahead.
    return upgradeManager.getCurrentVersion().isPresent()
        && upgradeManager.getMaxMigrationVersion().isPresent()
        && upgradeManager.getCurrentVersion().get()
        .isNewerThan(upgradeManager.getMaxMigrationVersion().get().getVersion());
  }

  @Override
  public void initiate(final String user) throws UpgradeRequestException {
    log.debug("Received a request to start an upgrade by {}", user);

    // Only a stored failure with recoverable false blocks a new request; successes and recoverable
    // failures fall through.
    Optional<String> nonRecoverableErrorMessage = upgradeProgressStore.getResult()
        .filter(ClusteredUpgradeServiceImpl::isNonRecoverableError)
        .map(ClusterDatabaseUpgradeResult::getMessage);

    if (nonRecoverableErrorMessage.isPresent()) {
      log.warn("Unable to initiate upgrade due to unrecoverable failure in previous attempt: {}",
          nonRecoverableErrorMessage.get());
      throw new UpgradeRequestException("A previous upgrade failed and cannot be recovered." +
          " Please contact support for assistance.");
    }
    else if (!upgradeProgressStore.setInProgress()) {
      log.debug("Unable to initiate upgrade, already in progress");
      throw new UpgradeRequestException("Previous upgrade is still in progress");
    }

    // Reached only after setInProgress succeeded, so a start time exists for haveAllResponded to
    // compare against.
    startUpgrade(user);
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = "STARTED")
  public void on(final DistributedUpgradeVersionRequestEvent event) {
    // another node is requesting our heartbeat version info
    log.debug("Received a version request");
    // Writing a fresh heartbeat is how this node answers; the initiator sees it as a heartbeat
    // time later than the upgrade start.
    nodeHeartbeatManager.writeHeartbeat();
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = "STARTED")
  public void on(final DistributedUpgradeEvent event) {
    // This event is posted to the local message bus from this node and replicated to all other nodes
    // indicating the ultimate result from this node
    if (log.isDebugEnabled() && EventHelper.isReplicating()) {
      ClusterDatabaseUpgradeResult result = event.getResult();
      log.debug("Remote upgrade successful:{} recoverable:{} message:{}",
          result.isSuccessful(), result.isRecoverable(), result.getMessage());
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  @Guarded(by = "STARTED")
  public void on(final UpgradeEventSupport event) {
    // Upgrade events replicated from other nodes are only logged for debugging
    if(!log.isDebugEnabled() || !EventHelper.isReplicating()) {
      return;
    }

    // Failed and completed events are told apart by type; any other upgrade event is logged as a
    // start.
    if (event instanceof UpgradeFailedEvent) {
      log.debug("Remote upgrade failed: {}", ((UpgradeFailedEvent) event).getErrorMessage());
    }
    else if (event instanceof UpgradeCompletedEvent) {
      log.debug("Remote upgrade completed: {}", (event.getSchemaVersion()));
    }
    else {
      log.debug("Remote upgrade started");
    }
  }

  private void startUpgrade(final String user) {
    // request the version of each node
    eventManager.post(new DistributedUpgradeVersionRequestEvent());

    // The wait runs off the calling thread, so initiate returns as soon as the request is posted.
    executorService.submit(() -> checkForCompletion(user));
  }

  private static boolean isNonRecoverableError(final ClusterDatabaseUpgradeResult result) {
    if (result.isError() && !result.isRecoverable()) {
      return true;
    }
    return false;
  }

  void checkForCompletion(final String user) {
    // wait until all node versions are known or we have timed out
    long startTime = System.currentTimeMillis();

    ClusterDatabaseUpgradeResult result = null;
    // result stays null unless an outcome is built, so the finally block stores only real outcomes
    // but always clears the marker.
    try {
      // wait until we have all responses from other nodes or timed out
      while (true) {
        // Checked before each poll, so a check that outlasts timeoutInMs ends through the
        // TimeoutException handler.
        if ((System.currentTimeMillis() - startTime) > timeoutInMs) {
          throw new TimeoutException();
        }

        Collection<NodeHeartbeat> activeNodeHeartbeatData = nodeHeartbeatManager.getActiveNodeHeartbeatData();
        // Nodes that have not yet written a heartbeat newer than the start time keep the loop
        // polling.
        if (haveAllResponded(activeNodeHeartbeatData)) {
          // An empty active-node collection passes both this check and the response check, since
          // allMatch is true for no elements.
          if (checkAllVersionsReceivedAndMatch(activeNodeHeartbeatData)) {
            log.debug("Starting upgrade");
            Stopwatch started = Stopwatch.createStarted();

            // The migration receives the nodeId taken from each active node's info map.
            upgradeManager.migrate(user,
                activeNodeHeartbeatData.stream()
                    .map(NodeHeartbeat::nodeInfo)
                    .map(nodeInfo -> nodeInfo.get("nodeId").toString()).collect(Collectors.toList()));

            log.debug("Upgrade complete in {}", started.elapsed());
            // This outcome is stored by the finally block; no DistributedUpgradeEvent is posted on
            // this path.
            result = new ClusterDatabaseUpgradeResult("Upgrade complete");
          }
          else {
            log.info("Not all nodes are on the same version is the initiating node");
            // A version mismatch is recoverable, so once the nodes match, a later initiate is
            // allowed.
            result = new ClusterDatabaseUpgradeResult("Not all nodes are on the same version", true);
            eventManager.post(new DistributedUpgradeEvent(result));
          }
          break;
        }
        Thread.sleep(1000L);
      }
    }
    catch (InterruptedException e) {
      log.warn("Upgrade check interrupted", e);
      // Interruption and timeout become recoverable failures posted as DistributedUpgradeEvent;
      // returning here still runs the finally block, which stores them.
      result = new ClusterDatabaseUpgradeResult("Upgrade check interrupted", true);
      eventManager.post(new DistributedUpgradeEvent(result));
      return;
    }
    catch (TimeoutException e) {
      log.warn("Timed out waiting for responses from all other nodes");
      result =
          new ClusterDatabaseUpgradeResult("Timed out waiting for responses from all other nodes", true);
      eventManager.post(new DistributedUpgradeEvent(result));
      return;
    }
    catch (Exception e) {
      log.warn("Failed to migrate", e);
      // Any other failure, including one thrown by migrate, is stored as non-recoverable, which
      // blocks later initiate calls until the result is force-cleared.
      result = new ClusterDatabaseUpgradeResult("An error occurred during migration: " + e.getMessage(), false);
      return;
    }
    finally {
      if (result != null) {
        upgradeProgressStore.setResult(result);
      }
      // Clearing runs on every exit, so a finished or failed check does not leave the marker held;
      // the store removes it only when this node created it.
      upgradeProgressStore.clearInProgress();
    }
  }

  private boolean haveAllResponded(final Collection<NodeHeartbeat> nodeVersions) {
      Optional<OffsetDateTime> startTime = upgradeProgressStore.getStartTime();
      // False while no start time is stored; isAfter is strict, so a heartbeat exactly at the
      // start time does not count as a response.
      return startTime.filter(offsetDateTime -> nodeVersions
          .stream()
          .allMatch(node -> node.heartbeatTime().isAfter(offsetDateTime)))
          .isPresent();
  }

  private boolean checkAllVersionsReceivedAndMatch(final Collection<NodeHeartbeat> nodeVersions) {
    return nodeVersions.stream().allMatch(node -> {
        Map<String, Object> nodeInfo = node.nodeInfo();
        // A node whose info lacks a version fails the match; the others must equal this node's
        // version string exactly under String.equals.
        if(nodeInfo.containsKey("version")) {
            return nodeInfo.get("version").toString().equals(applicationVersion);
          }
          return false;
        });
  }

  @Override
  public boolean requiresMigration() {
    return upgradeManager.requiresMigration();
  }

  @Override
  public boolean isInProgress() {
    // Reads the shared marker, so it reports upgrades started by any node, ignoring markers older
    // than the store's timeout.
    return upgradeProgressStore.isInProgress();
  }

  @Override
  public Optional<ClusterDatabaseUpgradeResult> getClusterDatabaseUpgradeResult() {
    return upgradeProgressStore.getResult();
  }

  @Override
  public boolean clearResult(final boolean forceClear) {
    return upgradeProgressStore.clearResult(forceClear);
  }
}
