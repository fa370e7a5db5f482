/*
 * Mutable holder for which node claimed the upgrade and the cluster time it did so. It is stored
 * as an object under the upgrade claim key, and its no-argument constructor and setters suit
 * Jackson's default bean binding.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import java.time.OffsetDateTime;

class UpgradeData
{
  private String nodeId;

  private OffsetDateTime initiated;

  public UpgradeData() {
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
