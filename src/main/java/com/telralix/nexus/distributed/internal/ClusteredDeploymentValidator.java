/*
 * Checks, in a clustered datastore deployment, that every active node in the heartbeat store runs
 * clustered and, unless zero-downtime upgrades are enabled, runs the same version as this node.
 * validate first requires the heartbeat migration step to be applied and otherwise returns without
 * checking. It then drops heartbeats lacking node info or a nodeId and collects the offending
 * nodes. buildAndThrowError turns any findings into one IllegalStateException naming this node.
 */
package com.telralix.nexus.distributed.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import com.telralix.nexus.pro.systemchecks.heartbeat.upgrade.NodeHeartbeatDatabaseMigrationStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.upgrade.datastore.DeploymentValidator;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * To check if the clustered deployment in a valid state
 * <p>
 * 1. Check if all nodes are clustered
 * <p>
 * 2. Check if all nodes are running same version, unless zero downtime upgrades are enabled
 */
@Named
@Priority(Integer.MAX_VALUE)
@ConditionalOnProperty(
        name = "nexus.datastore.clustered.enabled",
        havingValue = "true"
)
public class ClusteredDeploymentValidator
    extends ComponentSupport
    implements DeploymentValidator
{
  private final ApplicationVersion applicationVersion;

  private final UpgradeManager upgradeManager;

  private final NodeHeartbeatStore nodeHeartbeatStore;

  private final NodeAccess nodeAccess;

  private final ObjectMapper mapper;

  /**
   * Bound to nexus.zero.downtime.enabled, defaulting to false; when true, version mismatches
   * between nodes are not checked at all.
   */
  private final boolean zeroDowntimeUpgrades;

  @Inject
  public ClusteredDeploymentValidator(
      final ApplicationVersion applicationVersion,
      final NodeAccess nodeAccess,
      final NodeHeartbeatStore nodeHeartbeatStore,
      @Named("repository-configuration") final ObjectMapper mapper,
      final UpgradeManager upgradeManager,
      @Named("${nexus.zero.downtime.enabled:-false}") @Value("${nexus.zero.downtime.enabled:false}") boolean zeroDowntimeUpgrades)
  {
    this.nodeHeartbeatStore = Preconditions.checkNotNull(nodeHeartbeatStore);
    this.applicationVersion = Preconditions.checkNotNull(applicationVersion);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.mapper = Preconditions.checkNotNull(mapper);
    this.upgradeManager = Preconditions.checkNotNull(upgradeManager);
    this.zeroDowntimeUpgrades = zeroDowntimeUpgrades;
  }

  private List<NodeHeartbeat> getRecentHeartbeats() {
    return nodeHeartbeatStore.getActiveNodes();
  }

  @Override
  public void validate() {

    // When the heartbeat database migration step has not been applied, validation is skipped
    // entirely and nothing is thrown.
    if (!requiredMigrationApplied()) {
      log.debug("Cluster deployment validation does not meet required checks");
      return;
    }
    log.debug("Cluster deployment validation started");

    List<NodeHeartbeat> recentHeartbeatData = getValidRecentHeartBeats();

    // The "clustered" entry is unboxed to boolean, so every remaining heartbeat must carry it; a
    // missing entry unboxes null and throws NullPointerException.
    Set<String> nonClusteredNodes = recentHeartbeatData.stream()
        .filter(hb -> !(boolean) hb.nodeInfo().get("clustered"))
        .map(hb -> (String) hb.nodeInfo().get("nodeId"))
        .collect(Collectors.toSet());

    Map<String, String> differentVersionNodes = Collections.emptyMap();

    if (!zeroDowntimeUpgrades) {
      String runningVersion = applicationVersion.getVersion();
      // Each node's "version" is compared with this node's version, e.g. running "A" with node n2
      // reporting "B" yields {n2=B}. A heartbeat without "version" throws NullPointerException,
      // and two heartbeats with the same nodeId make toMap throw IllegalStateException.
      differentVersionNodes = recentHeartbeatData.stream()
          .filter(hb -> !hb.nodeInfo().get("version").equals(runningVersion))
          .collect(Collectors.toMap(hb -> (String) hb.nodeInfo().get("nodeId"),
              hb -> (String) hb.nodeInfo().get("version")));
    }

    buildAndThrowError(nonClusteredNodes, differentVersionNodes);
  }

  /**
   * Keeps only heartbeats whose node info is non-empty and contains a nodeId, so the nodeId
   * lookups in validate find a key.
   */
  private List<NodeHeartbeat> getValidRecentHeartBeats() {
    // Remove invalid node info.
    return getRecentHeartbeats().stream()
        .filter(heartbeat -> !heartbeat.nodeInfo().isEmpty() && heartbeat.nodeInfo().containsKey("nodeId"))
        .collect(Collectors.toList());
  }

  private void buildAndThrowError(
      Set<String> nonClusteredNodes,
      Map<String, String> differentVersionNodes)
  {
    try {
      List<String> inconsistencies = new ArrayList<>();
      if (!nonClusteredNodes.isEmpty()) {
        // The node set is serialized as a JSON array, e.g. {n1, n2} becomes 'non clustered nodes :
        // ["n1","n2"]'.
        inconsistencies.add(String
            .format("non clustered nodes : %s", mapper.writeValueAsString(nonClusteredNodes)));
      }
      if (!differentVersionNodes.isEmpty()) {
        inconsistencies.add(
            "There are other Nexus Repository instance(s) that are currently running in this HA cluster with a different version."
                + " Please stop these instances.");
        differentVersionNodes.forEach((id, version) -> {
          inconsistencies.add(String.format("Node ID: %s Version: %s", id, version));
        });
      }

      if (!inconsistencies.isEmpty()) {
        // The "\n" prefix and separator put each inconsistency on its own line after the message
        // header.
        String errors = inconsistencies.stream().collect(Collectors.joining("\n", "\n", ""));
        String errorMessage = String.format(
            "unable to perform clustered deployment for node %s , found inconsistencies : %s ",
            nodeAccess.getId(), errors);
        log.error(errorMessage);
        throw new IllegalStateException(errorMessage);
      }
    }
    catch (JsonProcessingException exception) {
      // A serialization failure is only logged, so the method returns normally and validation
      // passes without throwing.
      log.error("unexpected exception:", exception);
    }
  }

  private boolean requiredMigrationApplied() {
    // True only once the upgrade manager records NodeHeartbeatDatabaseMigrationStep as applied.
    return upgradeManager.isMigrationApplied(NodeHeartbeatDatabaseMigrationStep.class);
  }
}
