// Stand-in for the host's heartbeat manager: writes this node's heartbeat at start and periodically.
package org.sonatype.nexus.node.datastore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.sonatype.nexus.systemchecks.NodeSystemCheckResult;
import org.springframework.beans.factory.annotation.Value;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.STORAGE;

@Named
@Singleton
@ManagedLifecycle(phase = STORAGE)
public class NodeHeartbeatManager
    extends LifecycleSupport
{
  private final NodeHeartbeatStore heartbeatStore;

  private final NodeAccess nodeAccess;

  private final ApplicationVersion applicationVersion;

  private final PeriodicJobService periodicJobService;

  private final Duration interval;

  private final String hostname;

  private PeriodicJob heartbeatJob;

  @Inject
  public NodeHeartbeatManager(
      final NodeHeartbeatStore heartbeatStore,
      final NodeAccess nodeAccess,
      final ApplicationVersion applicationVersion,
      final PeriodicJobService periodicJobService,
      @Value("${nexus.heartbeat.interval:5s}") final Duration interval)
  {
    this.heartbeatStore = checkNotNull(heartbeatStore);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.applicationVersion = checkNotNull(applicationVersion);
    this.periodicJobService = checkNotNull(periodicJobService);
    this.interval = checkNotNull(interval);
    this.hostname = localHostname();
  }

  @Override
  protected void doStart() throws Exception {
    writeHeartbeat();
    periodicJobService.startUsing();
    heartbeatJob = periodicJobService.schedule(this::writeHeartbeat, interval);
  }

  @Override
  protected void doStop() throws Exception {
    heartbeatJob.cancel();
    periodicJobService.stopUsing();
  }

  public void writeHeartbeat() {
    Map<String, Object> nodeInfo = new LinkedHashMap<>();
    nodeInfo.put("nodeId", nodeAccess.getId());
    nodeInfo.put("version", applicationVersion.getVersion());
    nodeInfo.put("clustered", nodeAccess.isClustered());
    heartbeatStore.writeHeartbeat(nodeAccess.getId(), nodeInfo, hostname);
    log.trace("Wrote heartbeat {}", nodeInfo);
  }

  public List<NodeHeartbeat> getActiveNodeHeartbeatData() {
    return heartbeatStore.getActiveNodes();
  }

  /**
   * One result per active node: a node whose heartbeat is within the active window is healthy.
   */
  public Stream<NodeSystemCheckResult> getSystemChecks() {
    return getActiveNodeHeartbeatData().stream().map(heartbeat -> {
      Map<String, Object> result = new LinkedHashMap<>(heartbeat.nodeInfo());
      result.put("heartbeatTime", heartbeat.heartbeatTime());
      return new NodeSystemCheckResult((String) heartbeat.nodeInfo().get("nodeId"), heartbeat.hostname(), true,
          result);
    });
  }

  private static String localHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
