/*
 * Keeps two cluster-wide entries in the global key-value store: an upgrade marker holding the
 * starting node and its cluster start time, and the latest ClusterDatabaseUpgradeResult. Marking
 * and clearing go through a local lock and then a named cooperation, so concurrent callers on this
 * node fail fast rather than wait. A marker older than TIMEOUT_MINUTES is ignored by the
 * in-progress check and overwritten by the next setInProgress. Storing or removing the result
 * posts UpgradeResultChangedEvent.
 */
package com.telralix.nexus.distributed.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.time.Clock;
import org.sonatype.nexus.repository.content.kv.global.GlobalKeyValueStore;
import org.sonatype.nexus.repository.content.kv.global.NexusKeyValue;
import org.sonatype.nexus.repository.content.kv.global.ValueType;

/**
 * Stores information about an "in progress" upgrade, automatically ignoring stale upgrades.
 *
 */
@Named
@Singleton
public class UpgradeProgressStore
    extends ComponentSupport
{
  /**
   * Age in minutes after which isPresent treats a marker as stale.
   */
  static final int TIMEOUT_MINUTES = 5;

  static final String UPGRADE_LOCK = "distributed_upgrade_lock";

  static final String UPGRADE_RESULT = UPGRADE_LOCK + ".result";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final EventManager eventManager;

  private final String nodeId;

  private final Clock clock;

  private final Lock upgradeLock;

  private final Cooperation2 cooperation;

  /**
   * JavaTimeModule lets the mapper read OffsetDateTime fields back from stored objects.
   */
  private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

  @Inject
  public UpgradeProgressStore(
      final GlobalKeyValueStore globalKeyValueStore,
      final EventManager eventManager,
      final NodeAccess nodeAccess,
      final Clock clock,
      final Cooperation2Factory cooperationFactory)
  {
    this.globalKeyValueStore = Preconditions.checkNotNull(globalKeyValueStore);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.clock = Preconditions.checkNotNull(clock);
    this.nodeId = Preconditions.checkNotNull(nodeAccess).getId();
    this.upgradeLock = new ReentrantLock();
    this.cooperation = Preconditions.checkNotNull(cooperationFactory).configure().build("distributed_upgrade_progress");
  }

  /**
   * Marks an upgrade as in progress.
   *
   * @return true if successful
   */
  public boolean setInProgress() {
    // tryLock returns false at once when another thread on this node holds the lock, so a second
    // local caller is refused instead of waiting.
    if (upgradeLock.tryLock()) {
      try {
        // The check and write run inside the cooperation named upgrade_progress; an IOException
        // from it is treated as not marked.
        return cooperation.on(this::doSetInProgress)
            .checkFunction(() -> Optional.of(false))
            .cooperate("upgrade_progress");
      }
      catch (IOException e) {
        log.warn("Failed to set in progress state", e);
        return false;
      }
      finally {
        upgradeLock.unlock();
      }
    }
    else {
      return false;
    }
  }

  @VisibleForTesting
  boolean doSetInProgress() {
    // A stale marker counts as absent, so it is overwritten here with this node's id and a new
    // start time.
    boolean isInProgress = isPresent();
    if (isInProgress) {
      return false;
    }

    OffsetDateTime offsetDateTime = clock.clusterTime();
    globalKeyValueStore.setKey(new NexusKeyValue(UPGRADE_LOCK, ValueType.OBJECT,
                                                 new UpgradeData(nodeId, offsetDateTime)));

    return true;
  }

  /**
   * Marks the upgrade as completed.
   */
  public void clearInProgress() {
    // If another local thread holds the lock, the call returns without clearing anything.
    if (upgradeLock.tryLock()) {
      try {
        cooperation.on(this::doClearInProgress)
            .checkFunction(() -> Optional.of(false))
            .cooperate("upgrade_progress");
      }
      catch (IOException e) {
        log.warn("Failed to set in progress state");
      }
      finally {
        upgradeLock.unlock();
      }
    }
  }

  @VisibleForTesting
  boolean doClearInProgress() {
    // Removes the marker only when its node id matches this node, so a node cannot clear another
    // node's upgrade; true is returned either way.
    Optional.ofNullable(getUpgradeData())
        .filter(progress -> progress.filter(u -> nodeId.equals(u.getNodeId())).isPresent())
        .ifPresent(u -> globalKeyValueStore.removeKey(UPGRADE_LOCK));

    return true;
  }

  /**
   * @return true whilst there is an upgrade in progress that hasn't timed out.
   */
  public boolean isInProgress() {
    return isPresent();
  }

  /**
   * @return the start time if there is an "in progress" upgrade.
   */
  public Optional<OffsetDateTime> getStartTime() {
    // Unlike isInProgress, this does not apply the timeout, so a stale marker still yields its
    // start time.
    return getUpgradeData().map(UpgradeData::getInitiated);
  }

  private Optional<UpgradeData> getUpgradeData() {
    Optional<NexusKeyValue> key = globalKeyValueStore.getKey(UPGRADE_LOCK);
    if (key.isPresent()) {
      // Converts the stored object into UpgradeData with the time-aware mapper.
      UpgradeData upgradeData = key.get().getAsObject(mapper, UpgradeData.class);

      return Optional.of(upgradeData);
    }
    else {
      return Optional.empty();
    }
  }

  /**
   * @return true if an upgrade tracker entry is found and has not timed out.
   */
  private boolean isPresent() {
    return getUpgradeData()
        .filter(progress -> {
          OffsetDateTime now = clock.clusterTime();

          OffsetDateTime initiated = progress.getInitiated();

          // The marker must be strictly newer than five minutes ago: one started 4 minutes back is
          // live, one started 6 minutes back is stale.
          return initiated.isAfter(now.minusMinutes(TIMEOUT_MINUTES));
        })
        .isPresent();
  }

  /**
   * @return the most recent upgrade result if available.
   */
  public Optional<ClusterDatabaseUpgradeResult> getResult() {
    // Reads back whatever setResult last stored, converted from the stored object with the shared
    // mapper.
    return globalKeyValueStore.getKey(UPGRADE_RESULT)
        .map(val -> val.getAsObject(mapper, ClusterDatabaseUpgradeResult.class));
  }

  /**
   * @param forceClear Clear the result even if it is a non-recoverable failure.
   *
   * @return Whether the result was successfully cleared. (Also true if there was no result).
   */
  public boolean clearResult(final boolean forceClear) {
    Optional<ClusterDatabaseUpgradeResult> stored = getResult();

    // A non-recoverable failure is kept unless forced; with nothing stored and no force, nothing
    // is removed and no event is posted.
    if (forceClear || isRecoverableResult(stored)) {
      globalKeyValueStore.removeKey(UPGRADE_RESULT);
      eventManager.post(new UpgradeResultChangedEvent());
      return true;
    }

    // Reached only for a kept failure or an empty store: an empty store reports true, a kept
    // non-recoverable failure reports false.
    return !stored.isPresent();
  }

  /**
   * Set the most recent result of a requested upgrade.
   *
   * @param result a ClusterDatabaseUpgradeResult.
   */
  public void setResult(final ClusterDatabaseUpgradeResult result) {
    Preconditions.checkNotNull(result);
    // Overwrites any earlier result, so only the latest attempt is kept.
    globalKeyValueStore.setKey(new NexusKeyValue(UPGRADE_RESULT, ValueType.OBJECT, result));
    eventManager.post(new UpgradeResultChangedEvent());
  }

  /**
   * A result that is either successful or recoverable.
   */
  private boolean isRecoverableResult(final Optional<ClusterDatabaseUpgradeResult> result) {
    return result
        .map(r -> r.isSuccessful() || r.isRecoverable())
        .orElse(false);
  }
}
