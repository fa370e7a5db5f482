package com.telralix.nexus.distributed.cooperation;

/**
 * Represents lock on coordinated distributed task.
 */
public interface CooperationLock
{
  /**
   * Returned by CooperationStore.readCooperationLock; acquiring and releasing go through the
   * store.
   */
  boolean isAcquired();

  String getCooperationKey();

  long getDurationSeconds();

  String getNodeId();
}
