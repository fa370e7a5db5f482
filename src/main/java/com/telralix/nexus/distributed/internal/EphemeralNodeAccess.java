/*
 * Gives a clustered node its identity and view of membership. Node id is random per process, while
 * the cluster id comes from NodeIdStore. Membership is rebuilt on every query from the heartbeat
 * store's active nodes plus the local id. getId and getClusterId are guarded to the STARTED state,
 * and their bodies are repeated in static aroundBody methods that the closures call.
 */
package com.telralix.nexus.distributed.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.aspectj.lang.JoinPoint;
import org.sonatype.nexus.common.node.NodeAccessSupport;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.node.datastore.NodeIdStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * {@link NodeAccess} implementation for use with Distributed NXRM nodes.
 */
@Singleton
@Primary
@Qualifier("ephemeral")
@Component
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class EphemeralNodeAccess extends NodeAccessSupport {

  public static final String EPHEMERAL_NODE_ACCESS = "ephemeral";

  /**
   * Generated once when the class loads, so it is not persisted and differs after each restart.
   */
  private static final String NODE_ID = UUID.randomUUID().toString();

  private final NodeIdStore nodeIdStore;

  /**
   * Resolved through the Provider on every getMemberAliases call rather than at construction.
   */
  private final Provider<NodeHeartbeatStore> nodeHeartbeatStore;

  @Inject
  public EphemeralNodeAccess(final NodeIdStore nodeIdStore,
                             final Provider<NodeHeartbeatStore> nodeHeartbeatStore)
  {
    this.nodeIdStore = Preconditions.checkNotNull(nodeIdStore);
    this.nodeHeartbeatStore = Preconditions.checkNotNull(nodeHeartbeatStore);
  }

  @Guarded(by = "STARTED")
  @Override
  public String getId() {
    return NODE_ID;
  }

  @Override
  public boolean isClustered() {
    return true;
  }

  @Guarded(by = "STARTED")
  @Override
  public String getClusterId() {
    return nodeIdStore.getOrCreate();
  }

  @Override
  public boolean isOldestNode() {
    // Every instance answers true, whatever its real age.
    return true;
  }

  @Override
  public Set<String> getMemberIds() {
    // Taken from the alias keys, so the local id is always present.
    return Collections.unmodifiableSet(getMemberAliases().keySet());
  }

  @Override
  public Map<String, String> getMemberAliases() {
    // Each active node's nodeId becomes both key and value, e.g. nodes a and b give {a=a, b=b}.
    // Two records with the same nodeId make toMap throw IllegalStateException.
    Map<String, String> memberAliases = nodeHeartbeatStore.get().getActiveNodes()
        .stream()
        .map(data -> data.nodeInfo().get("nodeId").toString())
        .collect(Collectors.toMap(String::toString, String::toString));

    // Adds the local id even before its own heartbeat is listed; if it is already present, the
    // same value is rewritten.
    memberAliases.put(NODE_ID, NODE_ID);
    return memberAliases;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id='" + NODE_ID + "'}";
  }

  // Bodies of the guarded methods, invoked through the AspectJ around-closures.
  static final String getId_aroundBody0(final EphemeralNodeAccess nodeAccess, final JoinPoint point) {
    // Same result as getId.
    return NODE_ID;
  }

  static final String getClusterId_aroundBody2(final EphemeralNodeAccess nodeAccess, final JoinPoint point) {
    // Same result as getClusterId.
    return nodeAccess.nodeIdStore.getOrCreate();
  }
}
