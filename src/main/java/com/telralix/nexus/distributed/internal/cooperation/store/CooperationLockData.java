/*
 * Mutable bean behind CooperationLock. Its setters fill the key, acquired flag, duration in
 * seconds and node id, so the object can be passed to the DAO's insert and reassign calls.
 */
package com.telralix.nexus.distributed.internal.cooperation.store;

import com.telralix.nexus.distributed.cooperation.CooperationLock;

public class CooperationLockData
    implements CooperationLock
{
  private String cooperationKey;

  /**
   * Read through isAcquired; the distributed cooperation runs the work locally only when this is
   * true.
   */
  private boolean acquired;

  private long durationSeconds;

  private String nodeId;

  @Override
  public String getCooperationKey() {
    return cooperationKey;
  }

  public void setCooperationKey(final String cooperationKey) {
    this.cooperationKey = cooperationKey;
  }

  @Override
  public boolean isAcquired() {
    return acquired;
  }

  public void setAcquired(final boolean acquired) {
    this.acquired = acquired;
  }

  @Override
  public long getDurationSeconds() {
    return durationSeconds;
  }

  @Override
  public String getNodeId() {
    return nodeId;
  }

  public void setDurationSeconds(final long durationSeconds) {
    this.durationSeconds = durationSeconds;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }
}
