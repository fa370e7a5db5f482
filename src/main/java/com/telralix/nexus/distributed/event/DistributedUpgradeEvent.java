/*
 * An event that carries a cluster database upgrade result, with the source fields it inherits from
 * EventWithSource.
 */
package com.telralix.nexus.distributed.event;

import com.telralix.nexus.distributed.internal.upgrade.ClusterDatabaseUpgradeResult;

import org.sonatype.nexus.common.event.EventWithSource;

public class DistributedUpgradeEvent
    extends EventWithSource
{
  private ClusterDatabaseUpgradeResult result;

  /**
   * Keeps a no-argument construction path, with the result set afterward through the setter.
   */
  @SuppressWarnings("unused")
  private DistributedUpgradeEvent() {}

  public DistributedUpgradeEvent(final ClusterDatabaseUpgradeResult result) {
    this.result = result;
  }

  public ClusterDatabaseUpgradeResult getResult() {
    return result;
  }

  public void setResult(final ClusterDatabaseUpgradeResult result) {
    this.result = result;
  }
}
