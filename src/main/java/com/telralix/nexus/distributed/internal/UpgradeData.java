/*
 * Bean stored as the value of the shared upgrade marker, recording which node started the upgrade
 * and when, in cluster time.
 */
package com.telralix.nexus.distributed.internal;

import java.time.OffsetDateTime;

/**
 * The data collected when an upgrade is initiated.
 *
 */
class UpgradeData
{
  private String nodeId;

  private OffsetDateTime initiated;

  /**
   * Deserialization builds the marker through this constructor and the setters.
   */
  public UpgradeData() {
    // empty ctor required for deserialization
  }

  public UpgradeData(final String nodeId, final OffsetDateTime initiated) {
    this.nodeId = nodeId;
    this.initiated = initiated;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  public OffsetDateTime getInitiated() {
    return initiated;
  }

  public void setInitiated(final OffsetDateTime initiated) {
    this.initiated = initiated;
  }
}
