/*
 * Serves a GET endpoint that lists the active cluster nodes as JSON and exposes only each node's
 * identifier. Active nodes come from the heartbeat store, each heartbeat's info map is reduced to
 * a single nodeId entry, and the resulting list is wrapped under a nodes key. Callers must be
 * authenticated and hold nexus:*.
 */
package com.telralix.nexus.distributed.internal.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.node.datastore.NodeHeartbeat;
import org.sonatype.nexus.rest.Resource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Beta REST API for retrieving Nexus node information
 */
@ConditionalOnEdition(pro = true)
@Path(SystemNodesApiResource.PATH)
@Produces("application/json")
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@Singleton
@Component
public class SystemNodesApiResource
    extends ComponentSupport
    implements Resource
{
  public static final String PATH = "/beta/system/nodes";

  private static final String NODES = "nodes";

  private static final String NODE_ID = "nodeId";

  private final NodeHeartbeatStore nodeHeartbeatStore;

  @Inject
  public SystemNodesApiResource(final NodeHeartbeatStore nodeHeartbeatStore) {
    this.nodeHeartbeatStore = nodeHeartbeatStore;
  }

  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public Map<String, List<Map<String, Object>>> getNodesList() {
    // Every other entry in a node's info map is dropped; if the map has no nodeId, the node still
    // appears with a null value, which singletonMap accepts.
    List<Map<String, Object>> nodes = nodeHeartbeatStore.getActiveNodes().stream()
        .map(NodeHeartbeat::nodeInfo)
        .map(nodeInfo -> Collections.singletonMap(NODE_ID, nodeInfo.get(NODE_ID)))
        .collect(Collectors.toList());
    // Two active nodes yield {"nodes":[{"nodeId":"a"},{"nodeId":"b"}]}, and none yields
    // {"nodes":[]}.
    return Collections.singletonMap(NODES, nodes);
  }
}
