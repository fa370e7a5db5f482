/*
 * Keeps a cluster-wide upgrade claim and an upgrade result in the global key-value store.
 * setInProgress and clearInProgress first take a node-local lock without waiting, then run their
 * do-methods through one cooperation instance, so contention on this node returns at once. A claim
 * records the claiming node and the cluster time, and it counts as active only for TIMEOUT_MINUTES
 * after that time; once expired, another caller may overwrite it. The result lives under a second
 * key, and every set or clear of it posts an UpgradeResultChangedEvent.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Selector;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.time.Clock;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.kv.ValueType;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.zero.downtime.enabled", havingValue = "true")
public class UpgradeProgressStore
    extends ComponentSupport
{
  /**
   * Age limit for a claim, so a claim that is never cleared stops blocking setInProgress once it
   * expires.
   */
  static final int TIMEOUT_MINUTES = 5;

  static final String UPGRADE_LOCK = "distributed_upgrade_lock";

  /**
   * Resolves to "distributed_upgrade_lock.result", so the result key sits beside the claim key.
   */
  static final String UPGRADE_RESULT = UPGRADE_LOCK + ".result";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final EventManager eventManager;

  private final NodeAccess nodeAccess;

  private final Clock clock;

  /**
   * Node-local only: it stops two threads on this node from running the cooperation at once but
   * does nothing across nodes.
   */
  private final Lock upgradeLock;

  private final Cooperation2 cooperation;

  /**
   * JavaTimeModule lets Jackson handle the OffsetDateTime in UpgradeData; the mapper is passed to
   * getAsObject whenever stored values are read back.
   */
  private final ObjectMapper mapper = new ObjectMapper()
      .registerModule(new JavaTimeModule());

  @Inject
  public UpgradeProgressStore(
      final GlobalKeyValueStore globalKeyValueStore,
      final EventManager eventManager,
      final NodeAccess nodeAccess,
      final Clock clock,
      final Cooperation2Selector cooperation2Selector,
      @Qualifier("distributed") @Nullable final Cooperation2Selector distributedCooperation2Selector)
  {
    this.globalKeyValueStore = checkNotNull(globalKeyValueStore);
    this.eventManager = checkNotNull(eventManager);
    this.clock = checkNotNull(clock);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.upgradeLock = new ReentrantLock();
    // prefer the distributed selector when one is available
    Cooperation2Selector selector = distributedCooperation2Selector != null ?
        distributedCooperation2Selector : cooperation2Selector;
    // setInProgress and clearInProgress both use this single instance, and both cooperate on the
    // same key "upgrade_progress".
    this.cooperation = checkNotNull(selector.select())
        .configure()
        .build("distributed_upgrade_progress");
  }

  /**
   * Marks a database upgrade as in progress.
   *
   * @return {@code true} if the responding node was able to start the upgrade, {@code false} otherwise.
   */
  public boolean setInProgress() {
    // tryLock does not wait, so a second caller on this node gets false at once while another
    // thread holds the lock.
    if (!upgradeLock.tryLock()) {
      return false;
    }
    try {
      return cooperation
          .on(this::doSetInProgress)
          // Ensure the operation return false if cooperation fails
          .checkFunction(() -> Optional.of(Boolean.FALSE))
          .cooperate("upgrade_progress");
    }
    catch (IOException e) {
      log.warn("Failed to set in progress state", e);
      return false;
    }
    finally {
      // Unlocking in finally keeps an exception from leaving the lock held, which would make every
      // later call on this node fail.
      upgradeLock.unlock();
    }
  }

  @VisibleForTesting
  boolean doSetInProgress() {
    // A live claim from any node, this one included, refuses the new claim; an expired claim falls
    // through and is overwritten.
    if (isPresent()) {
      return false;
    }
    // The node id is what doClearInProgress later matches, and the cluster time is what isPresent
    // measures the age against.
    globalKeyValueStore.setKey(new NexusKeyValue(UPGRADE_LOCK, ValueType.OBJECT,
        new UpgradeData(nodeAccess.getId(), clock.clusterTime())));
    return true;
  }

  /**
   * Clears the "in progress" flag used for database upgrades in a clustered instance of Nexus, if this node set it.
   */
  public void clearInProgress() {
    // If the lock is held, for example by a concurrent setInProgress on this node, the clear is
    // skipped without notice and the claim stays until it expires.
    if (!upgradeLock.tryLock()) {
      return;
    }
    try {
      cooperation
          .on(this::doClearInProgress)
          // Ensure the operation return false if cooperation fails
          .checkFunction(() -> Optional.of(Boolean.FALSE))
          .cooperate("upgrade_progress");
    }
    catch (IOException e) {
      log.warn("Failed to set in progress state");
    }
    finally {
      upgradeLock.unlock();
    }
  }

  @VisibleForTesting
  boolean doClearInProgress() {
    // Only the node that wrote the claim removes it, whether or not it has expired; a claim by
    // another node is left alone, and true is returned either way.
    getUpgradeData()
        .filter(upgradeData -> nodeAccess.getId().equals(upgradeData.getNodeId()))
        .ifPresent(upgradeData -> globalKeyValueStore.removeKey(UPGRADE_LOCK));
    return true;
  }

  public boolean isInProgress() {
    return isPresent();
  }

  /**
   * Reads the raw claim, so unlike isInProgress this still returns the start time of an expired
   * claim; the result is empty only when no claim is stored.
   */
  public Optional<OffsetDateTime> getStartTime() {
    return getUpgradeData().map(UpgradeData::getInitiated);
  }

  private Optional<UpgradeData> getUpgradeData() {
    Optional<NexusKeyValue> key = globalKeyValueStore.getKey(UPGRADE_LOCK);
    if (key.isPresent()) {
      return Optional.of(key.get().getAsObject(mapper, UpgradeData.class));
    }
    return Optional.empty();
  }

  private boolean isPresent() {
    return getUpgradeData().filter(progress -> {
      OffsetDateTime now = clock.clusterTime();
      OffsetDateTime initiated = progress.getInitiated();
      // The check is strictly after the cutoff. With initiated at 10:00, the claim is live at
      // 10:04 (cutoff 09:59) and gone at 10:06 (cutoff 10:01). At exactly 10:05 the cutoff equals
      // initiated, so the claim already counts as expired.
      return initiated.isAfter(now.minusMinutes(TIMEOUT_MINUTES));
    }).isPresent();
  }

  /**
   * @return the stored {@link ClusterDatabaseUpgradeResult}, if any.
   */
  public Optional<ClusterDatabaseUpgradeResult> getResult() {
    return globalKeyValueStore.getKey(UPGRADE_RESULT)
        .map(val -> val.getAsObject(mapper, ClusterDatabaseUpgradeResult.class));
  }

  /**
   * Attempts to clear a database upgrade result.
   *
   * @param force force the result to be cleared
   *
   * @return {@code true} if the clear was performed or no result was present, {@code false} otherwise.
   */
  public boolean clearResult(final boolean force) {
    Optional<ClusterDatabaseUpgradeResult> stored = getResult();
    // The removal and the event happen even when nothing is stored, so force true with no result
    // still posts an event and returns true.
    if (force || isRecoverableResult(stored)) {
      globalKeyValueStore.removeKey(UPGRADE_RESULT);
      eventManager.post(new UpgradeResultChangedEvent());
      return true;
    }
    else {
      // Reached without force for an unrecoverable stored result, which gives false, or for no
      // stored result, which gives true.
      return !stored.isPresent();
    }
  }

  /**
   * Stores a database upgrade result.
   *
   * @param result to store
   */
  public void setResult(final ClusterDatabaseUpgradeResult result) {
    checkNotNull(result);
    globalKeyValueStore.setKey(new NexusKeyValue(UPGRADE_RESULT, ValueType.OBJECT, result));
    eventManager.post(new UpgradeResultChangedEvent());
  }

  private boolean isRecoverableResult(final Optional<ClusterDatabaseUpgradeResult> result) {
    // A successful result is clearable whatever isRecoverable says. Otherwise only an explicit
    // TRUE counts, so a null isRecoverable is treated as unrecoverable.
    return result.map(val -> val.isSuccessful() || Boolean.TRUE.equals(val.isRecoverable()))
        .orElse(false);
  }

}
