/*
 * Hands out database-backed cooperation locks when the clustered datastore property is "true".
 * lockCooperationKey builds a lock record owned by the local node and tries to insert it through
 * CooperationStore. If that fails, it returns the record of whichever node holds the key, retrying
 * the insert once if no holder is found, and finally returns a placeholder that is not acquired.
 * releaseCooperationKey removes only records tagged with the local node id, and
 * canLockCooperationKey defers to the store.
 */
package com.telralix.nexus.distributed.cooperation;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.cooperation.DistributedCooperationRegistry;
import com.telralix.nexus.distributed.internal.cooperation.store.CooperationLockData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DatabaseDistributedCooperationRegistry
    extends ComponentSupport
    implements DistributedCooperationRegistry
{
  private static final String INVALID_DURATION_ERROR_MSG = "Invalid duration seconds specified. It must be positive.";

  private final CooperationStore store;

  private final NodeAccess nodeAccess;

  @Inject
  public DatabaseDistributedCooperationRegistry(final CooperationStore store, final NodeAccess nodeAccess) {
    this.store = Preconditions.checkNotNull(store);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
  }

  @Override
  public CooperationLock lockCooperationKey(final String cooperationKey, final Duration duration) {
    // Seconds are truncated, so a 500 ms duration gives 0 and fails with IllegalStateException,
    // and 1.9 s is stored as 1.
    Preconditions.checkState(duration.getSeconds() > 0, INVALID_DURATION_ERROR_MSG);

    CooperationLockData data = new CooperationLockData();
    data.setCooperationKey(cooperationKey);
    data.setAcquired(true);
    data.setDurationSeconds(duration.getSeconds());
    // The node id tags ownership; releaseCooperationKey later matches on it.
    data.setNodeId(nodeAccess.getId());

    if (acquire(data)) {
      return data;
    }

    return getLockOwnerOrRetryLocking(cooperationKey, data);
  }

  /**
   * A failed insert followed by an empty read means the holder disappeared in between, so one more
   * insert is tried before falling back to the placeholder.
   */
  private CooperationLock getLockOwnerOrRetryLocking(final String cooperationKey, final CooperationLockData data) {
    return store.readCooperationLock(cooperationKey).orElseGet(() -> {
      if (acquire(data)) {
        return data;
      }
      else {
        return store.readCooperationLock(cooperationKey).orElseGet(() -> dummyCooperationLock(cooperationKey));
      }
    });
  }

  /**
   * Marked not acquired, with the placeholder node id and no duration, so callers can tell no lock
   * was obtained and no holder is known.
   */
  private CooperationLockData dummyCooperationLock(final String cooperationKey) {
    CooperationLockData cooperationLockData = new CooperationLockData();
    cooperationLockData.setAcquired(false);
    cooperationLockData.setCooperationKey(cooperationKey);
    cooperationLockData.setNodeId(DUMMY_NODE_ID);

    return cooperationLockData;
  }

  @Override
  public void releaseCooperationKey(final String cooperationKey) {
    String nodeId = nodeAccess.getId();

    log.debug("Attempting to release lock for node id: {}, cooperation key: {}", nodeId, cooperationKey);

    // The count is the number of records removed, 0 when another node holds the key or nothing is
    // locked.
    int count = store.releaseCooperationKey(cooperationKey, nodeId);

    log.debug("Released {} lock for node id: {}, cooperation key: {}", count, nodeId, cooperationKey);
  }

  @Override
  public boolean canLockCooperationKey(final String cooperationKey) {
    return store.canAcquireLock(cooperationKey);
  }

  /**
   * Only DataAccessException is turned into false, so the caller goes on to look for the holder;
   * other exceptions propagate.
   */
  private boolean acquire(CooperationLockData data) {
    try {
      return store.acquire(data);
    }
    catch (DataAccessException err) {
      log.error("Attempt to acquire failed for {}", data.getNodeId(), err);
      return false;
    }
  }
}
