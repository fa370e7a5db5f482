/*
 * Coordinates support zip generation for individual cluster nodes and keeps each node's latest
 * status in SupportZipInfoStore, keyed by node id. generateNodeSupportZip only posts a
 * SupportZipGenerationEvent, and on() handles it asynchronously on each node that receives it. The
 * recipient node records CREATING, runs the generator, and then stores COMPLETED with the file
 * name or FAILED. Any other node that sees the recipient missing from the active heartbeats
 * records NODE_UNAVAILABLE for it. Active nodes are read from NodeHeartbeatStore, matching on the
 * "nodeId" entry of each heartbeat's node info.
 */
package com.telralix.nexus.distributed.internal.supportzip;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.supportzip.store.SupportZipInfoStore;
import com.telralix.nexus.distributed.supportzip.Status;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;
import com.telralix.nexus.distributed.supportzip.SupportZipManager;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.distributed.event.service.api.common.SupportZipGenerationEvent;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.supportzip.SupportZipGenerator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SupportZipManagerImpl
    extends ComponentSupport
    implements SupportZipManager, EventAware, EventAware.Asynchronous
{

  private final NodeHeartbeatStore nodeHeartbeatStore;
  private final NodeAccess nodeAccess;
  private final SupportZipInfoStore supportZipInfoStore;
  private final EventManager eventManager;
  private final SupportZipGenerator supportZipGenerator;

  @Inject
  public SupportZipManagerImpl(
      final NodeHeartbeatStore nodeHeartbeatStore,
      final NodeAccess nodeAccess,
      final SupportZipInfoStore supportZipInfoStore,
      final EventManager eventManager,
      final SupportZipGenerator supportZipGenerator)
  {
    this.nodeHeartbeatStore = checkNotNull(nodeHeartbeatStore);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.supportZipInfoStore = checkNotNull(supportZipInfoStore);
    this.eventManager = checkNotNull(eventManager);
    this.supportZipGenerator = checkNotNull(supportZipGenerator);
  }

  @Override
  public List<SupportZipInfoData> getActiveNodesSupportZipInfo() {
    List<NodeHeartbeat> nodes = nodeHeartbeatStore.getActiveNodes();
    // Each active heartbeat becomes an entry holding its "nodeId" node-info value, cast to String,
    // and its hostname; status and blob reference are not filled here.
    return nodes.stream().
        map(
            heartbeatData -> new SupportZipInfoData(
                (String) heartbeatData.nodeInfo().get("nodeId"),
                heartbeatData.hostname())
        )
        .collect(Collectors.toList());
  }

  @Override
  public void generateNodeSupportZip(
      final String recipientNodeId,
      final SupportZipGeneratorRequest request)
  {
    // Generation is never run directly here; the posted event reaches on(), where only the node
    // whose id equals recipientNodeId generates.
    eventManager.post(new SupportZipGenerationEvent(recipientNodeId, request));
  }

  @Subscribe
  public void on(final SupportZipGenerationEvent event) {
    String nodeId = nodeAccess.getId();
    String recipientNodeId = event.getRecipientNodeId();
    // There are three outcomes: the recipient generates; a non-recipient records NODE_UNAVAILABLE
    // when the recipient has no active heartbeat; otherwise the live recipient is left to write
    // its own status.
    if (nodeId.equals(recipientNodeId)) {
      runSupportZipGeneration(event.getRequest(), nodeId);
    }
    else if (!isActive(recipientNodeId)) {
      log.warn("Received SupportZip request but node is no longer active - {}", recipientNodeId);
      // Each non-recipient node that receives the event writes this same status, using the
      // hostname carried in the request.
      createOrUpdateSupportZipInfoData(recipientNodeId, event.getRequest().getHostname(), Status.NODE_UNAVAILABLE);
    }
    // else nothing to do
  }

  private boolean isActive(final String nodeId) {
    // Active heartbeats are fetched anew on every call, so the liveness check reflects the store
    // at the moment the event is handled.
    return nodeHeartbeatStore.getActiveNodes().stream()
        .anyMatch(nodeHeartbeatData -> nodeId.equals(nodeHeartbeatData.nodeInfo().get("nodeId")));
  }

  @Override
  public Optional<SupportZipInfoData> getNodeSupportZipData(final String nodeId) {
    return supportZipInfoStore.readSupportZipInfo(nodeId);
  }

  @Override
  public void clearSupportZipInfoHistory(final String nodeId) {
    supportZipInfoStore.removeSupportZipInfo(nodeId);
  }

  private void runSupportZipGeneration(
      final SupportZipGeneratorRequest request,
      final String nodeId)
  {
    // CREATING is stored before the generator runs, so the status can be read during generation;
    // the blob reference is also cleared at this point.
    SupportZipInfoData data = createOrUpdateSupportZipInfoData(nodeId, request.getHostname(), Status.CREATING);
    SupportZipGenerator.Result result =
        supportZipGenerator.generate(request, String.format("nodeID-%s-timestamp-", nodeId));

    if (Objects.isNull(result)) {
      // A null result marks failure; the blob reference stays null because
      // createOrUpdateSupportZipInfoData cleared it.
      data.setStatus(Status.FAILED);
    }
    else {
      data.setStatus(Status.COMPLETED);
      // The stored file name is later compared by the cleanup service to decide whether this
      // record points at a blob it deletes.
      data.setBlobRef(result.getFilename());
    }

    data.setLastUpdated(OffsetDateTime.now());
    supportZipInfoStore.updateSupportZipInfo(data);
  }

  /**
   * Reads any existing record for the node, overwrites all of its fields, and either updates it or
   * inserts a new one. After an insert it reads the record back, and that get() throws if the read
   * still finds nothing.
   */
  private SupportZipInfoData createOrUpdateSupportZipInfoData(
      final String nodeId,
      final String hostname,
      final Status status)
  {
    Optional<SupportZipInfoData> tableEntry = supportZipInfoStore.readSupportZipInfo(nodeId);
    SupportZipInfoData data = tableEntry.orElseGet(SupportZipInfoData::new);

    data.setNodeId(nodeId);
    data.setHostname(hostname);
    data.setStatus(status);
    // Clearing the reference keeps an earlier zip's file name from staying attached to the new
    // status.
    data.setBlobRef(null);
    data.setLastUpdated(OffsetDateTime.now());

    if (tableEntry.isPresent()) {
      supportZipInfoStore.updateSupportZipInfo(data);
    }
    else {
      supportZipInfoStore.createSupportZipInfo(data);
      data = supportZipInfoStore.readSupportZipInfo(nodeId).get();
    }

    return data;
  }
}
