/*
 * Writes node heartbeats and reads the active ones through NodeHeartbeatDAO. The node-info map
 * becomes JSON text on the way in and a map again on the way out. Both public methods are
 * transactional, and Jackson failures in either direction are rethrown unchecked.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Value;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps the latest heartbeat of each node; a node is active while its heartbeat is younger than the
 * active window, by the database clock.
 */
@Named
@Singleton
public class NodeHeartbeatStore
    extends ConfigStoreSupport<NodeHeartbeatDAO>
{
  /**
   * One mapper is shared by every call of this singleton; ObjectMapper can be used from many
   * threads once configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final TypeReference<Map<String, Object>> NODE_INFO = new TypeReference<>() { };

  private final Duration activeWindow;

  @Inject
  public NodeHeartbeatStore(
      final DataSessionSupplier sessionSupplier,
      @Value("${nexus.heartbeat.activeWindow:30s}") final Duration activeWindow)
  {
    super(sessionSupplier);
    // The default is 30 seconds. A null window fails construction here rather than at the first
    // read.
    this.activeWindow = checkNotNull(activeWindow);
  }

  @Transactional
  public void writeHeartbeat(final String nodeId, final Map<String, Object> nodeInfo, final String hostname) {
    try {
      dao().writeHeartbeat(nodeId, MAPPER.writeValueAsString(nodeInfo), hostname);
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Transactional
  public List<NodeHeartbeat> getActiveNodes() {
    // A 30s window is passed as 30000. Each row becomes a NodeHeartbeat built from its parsed
    // info, hostname and time; the node id is not carried over.
    return dao().readActive(activeWindow.toMillis()).stream()
        .map(data -> new NodeHeartbeat(readNodeInfo(data.getNodeInfo()), data.getHostname(), data.getHeartbeatTime()))
        .toList();
  }

  private static Map<String, Object> readNodeInfo(final String json) {
    try {
      return MAPPER.readValue(json, NODE_INFO);
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
