/*
 * Persists cluster-wide cooperation locks through a CooperationDAO. acquire first tries to take
 * over an expired lock row and only then inserts a new one. Each of these steps runs in its own
 * serializable transaction, which is retried on serialization conflicts. Reads, release and the
 * availability check run in default-isolation transactions. The bean exists only when
 * nexus.datastore.clustered.enabled is true.
 */
package com.telralix.nexus.distributed.cooperation;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.cooperation.store.CooperationDAO;
import com.telralix.nexus.distributed.internal.cooperation.store.CooperationLockData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.SerializedAccessException;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.transaction.TransactionIsolation.SERIALIZABLE;

/**
 * Methods for creating, updating and fetching {@link CooperationLockData}
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Qualifier("mybatis")
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class CooperationStore
    extends ConfigStoreSupport<CooperationDAO>
{
  @Inject
  public CooperationStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  public Optional<CooperationLock> readCooperationLock(final String cooperationKey) {
    return dao().readCooperationLock(cooperationKey);
  }

  /**
   * Returns true when either DAO call changed at least one row. acquire has no transaction of its
   * own, so the reassign and the insert commit separately, and another node may act between them.
   */
  public boolean acquire(final CooperationLockData lockData) {
    try {
      // First try to reassign any expired row
      if (reassign(lockData) > 0) {
        log.trace("Reassigned expired cooperation {}", lockData.getCooperationKey());
        return true;
      }
      else if (insert(lockData) > 0) {
        log.trace("Acquired cooperation lock. Node id: {}, cooperation key: {}",
            lockData.getNodeId(), lockData.getCooperationKey());
        return true;
      }
      else {
        log.trace("Failed to insert lock. Node id: {}, cooperation key: {}",
            lockData.getNodeId(), lockData.getCooperationKey());
        return false;
      }
    }
    catch (SerializedAccessException e) {
      // Reached when the retries on a step are used up; the lock is then reported as not acquired
      // rather than failing the caller.
      log.warn("Retries exceeded accessing distributed cooperation");
      return false;
    }
  }

  @Transactional(retryOn = {SerializedAccessException.class}, isolation = SERIALIZABLE)
  protected int reassign(final CooperationLockData data) {
    return dao().reassignExpiredCooperationLock(data);
  }

  @Transactional(retryOn = {SerializedAccessException.class}, isolation = SERIALIZABLE)
  protected int insert(final CooperationLockData data) {
    return dao().insertCooperationLock(data);
  }

  /**
   * Both the key and the node id are passed, and the returned count tells the caller how many rows
   * the DAO removed.
   */
  @Transactional
  public int releaseCooperationKey(final String cooperationKey, final String nodeId) {
    return dao().removeCooperationLock(cooperationKey, nodeId);
  }

  @Transactional
  public boolean canAcquireLock(final String cooperationKey) {
    // True when the DAO finds no active cooperation for the key. The answer comes from its own
    // transaction, so it may be out of date by the time acquire runs.
    return dao().isActiveCooperation(cooperationKey).isEmpty();
  }
}
