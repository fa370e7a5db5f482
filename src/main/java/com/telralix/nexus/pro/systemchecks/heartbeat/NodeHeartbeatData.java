/*
 * Mutable row bean that MyBatis fills through its setters. NodeHeartbeatStore reads it and turns
 * the JSON node info into a map.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat;

import java.time.OffsetDateTime;

/**
 * A heartbeat row as read from the database, the node info still JSON text.
 */
public class NodeHeartbeatData
{
  private String nodeId;

  private String nodeInfo;

  private String hostname;

  /**
   * Holds the offset as the timestamp-with-time-zone column returns it.
   */
  private OffsetDateTime heartbeatTime;

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  public String getNodeInfo() {
    return nodeInfo;
  }

  public void setNodeInfo(final String nodeInfo) {
    this.nodeInfo = nodeInfo;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  public OffsetDateTime getHeartbeatTime() {
    return heartbeatTime;
  }

  public void setHeartbeatTime(final OffsetDateTime heartbeatTime) {
    this.heartbeatTime = heartbeatTime;
  }
}
