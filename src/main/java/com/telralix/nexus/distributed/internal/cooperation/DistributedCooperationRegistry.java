/*
 * Lock operations on cooperation keys: acquire for a duration, release, and test whether a key is
 * free. Callers check isAcquired on the result.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import com.telralix.nexus.distributed.cooperation.CooperationLock;

import java.time.Duration;

public interface DistributedCooperationRegistry
{
  String DUMMY_NODE_ID = "dummy";

  CooperationLock lockCooperationKey(final String key, final Duration acquiredTime);

  void releaseCooperationKey(final String key);

  boolean canLockCooperationKey(final String key);
}
