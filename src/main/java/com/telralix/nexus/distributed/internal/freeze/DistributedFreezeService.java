/*
 * Keeps this node's frozen, read-only state in step with the rows of the freeze_requests table.
 * Requests and releases are written through FreezeRequestJdbcStore. Afterwards updateState reads
 * the row count and freezes or unfreezes each Freezable in a lazily loaded list. Local changes
 * post a FreezeRequestsChangedEvent, and the on handler refreshes only for replicated copies of
 * it. Listing the requests goes through FreezeRequestStore.
 */
package com.telralix.nexus.distributed.internal.freeze;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.sonatype.nexus.common.app.Freezable;
import org.sonatype.nexus.common.app.FreezeRequest;
import org.sonatype.nexus.common.app.FreezeService;
import org.sonatype.nexus.common.app.FrozenException;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.app.NotReadableException;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.freeze.event.FreezeForceReleaseEvent;
import org.sonatype.nexus.freeze.event.FreezeReleaseEvent;
import org.sonatype.nexus.freeze.event.FreezeRequestEvent;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Distributed-variant, DB-backed {@link FreezeService}
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@Primary
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SCHEMAS)
public class DistributedFreezeService
    extends StateGuardLifecycleSupport
    implements FreezeService, EventAware
{
  /**
   * Stored as the user id when client info exists but carries no user id.
   */
  @VisibleForTesting
  static final String ANONYMOUS = "anonymous";

  private final ClientInfoProvider clientInfoProvider;

  private final EventManager eventManager;

  private final FreezeRequestStore store;

  private final FreezeRequestJdbcStore jdbcStore;

  private final NodeAccess nodeAccess;

  private final Provider<List<Freezable>> freezableProvider;

  private List<Freezable> freezables;

  @Inject
  public DistributedFreezeService(
      final ClientInfoProvider clientInfoProvider,
      final EventManager eventManager,
      final FreezeRequestStore store,
      final FreezeRequestJdbcStore jdbcStore,
      final NodeAccess nodeAccess,
      final Provider<List<Freezable>> freezableProvider)
  {
    this.store = Preconditions.checkNotNull(store);
    this.eventManager = Preconditions.checkNotNull(eventManager);
    this.jdbcStore = Preconditions.checkNotNull(jdbcStore);
    this.clientInfoProvider = Preconditions.checkNotNull(clientInfoProvider);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
    this.freezableProvider = Preconditions.checkNotNull(freezableProvider);
  }

  /**
   * Applies the persisted state at startup, so a node that starts while requests exist comes up
   * frozen.
   */
  @Override
  protected void doStart() {
    updateState();
  }

  @Override
  public void requestFreeze(final String reason) {
    // A failed insert is logged and thrown, before any state change or event.
    saveUserFreezeRequest(newRequest(null, reason));
    updateState();
    eventManager.post(new FreezeRequestEvent(reason));
  }

  /**
   * Deletes only rows whose frozen_by matches the current user id; the node stays frozen while any
   * other row remains.
   */
  @Override
  public void cancelFreeze() {
    jdbcStore.releaseByUser(currentUserId());
    eventManager.post(new FreezeReleaseEvent());
    updateState();
  }

  /**
   * Unlike requestFreeze, this posts the event before updating local state, and it rejects a null
   * token before anything is written.
   */
  @Override
  public void taskRequestFreeze(final String token, final String reason) {
    saveUserFreezeRequest(newRequest(Preconditions.checkNotNull(token), reason));
    eventManager.post(new FreezeRequestEvent(reason));
    updateState();
  }

  /**
   * Removes only the row with this token; any remaining requests keep the node frozen.
   */
  @Override
  public void taskCancelFreeze(final String token) {
    jdbcStore.releaseByToken(Preconditions.checkNotNull(token));
    eventManager.post(new FreezeReleaseEvent());
    updateState();
  }

  @Override
  public List<FreezeRequest> cancelAllFreezeRequests() {
    log.debug("Cancel all freeze requests");

    // Rows are read before the delete so they can be returned, which means the result reflects
    // that earlier read.
    List<FreezeRequestData> canceledRequests = store.getAll();
    int cleared = jdbcStore.clear();

    log.debug("Cleared {} found {}", cleared, canceledRequests);

    eventManager.post(new FreezeForceReleaseEvent());
    updateState();
    return ImmutableList.copyOf(canceledRequests);
  }

  /**
   * Queries the database on every call; no frozen flag is cached.
   */
  @Override
  public boolean isFrozen() {
    return jdbcStore.isFrozen();
  }

  @Override
  public List<FreezeRequest> currentFreezeRequests() {
    return ImmutableList.copyOf(store.getAll());
  }

  /**
   * Any failure of a full read becomes NotReadableException. For example, the message "Upload
   * failed" turns into "Upload failed. Database not readable on node: " followed by the node id.
   */
  @Override
  public void checkReadable(final String errorMessage) {
    try {
      store.getAll();
    }
    catch (Exception e) {
      throw new NotReadableException(errorMessage + ". Database not readable on node: " + nodeAccess.getId(), e);
    }
  }

  @Override
  public void checkWritable(final String errorMessage) {
    if (isFrozen()) {
      throw new FrozenException(errorMessage);
    }
  }

  /**
   * Only replicated events trigger a refresh; a locally posted one was already applied when it was
   * posted.
   */
  @Subscribe
  public void on(final FreezeRequestsChangedEvent event) {
    if (EventHelper.isReplicating()) {
      updateState();
    }
  }

  /**
   * Picks a direction from the current row count. freeze and unfreeze re-check it under a lock,
   * because another thread may change the table in between.
   */
  private void updateState() {
    if (jdbcStore.isFrozen()) {
      freeze();
    }
    else {
      unfreeze();
    }
  }

  /**
   * The id stays null until the insert fills it from the generated key; user and IP are null when
   * the thread has no client info.
   */
  private FreezeRequestData newRequest(@Nullable final String token, final String reason) {
    Optional<ClientInfo> clientInfo = Optional.ofNullable(clientInfoProvider.getCurrentThreadClientInfo());

    return new FreezeRequestData(
        null,
        token,
        reason,
        DateTime.now(DateTimeZone.UTC),
        currentUserId(),
        clientInfo.map(ClientInfo::getRemoteIP).orElse(null));
  }

  /**
   * Locks on the cached list so freeze and unfreeze passes cannot interleave; the change notice
   * goes out before any freezable is frozen.
   */
  private void freeze() {
    synchronized (freezables()) {
      if (jdbcStore.isFrozen()) {
        notifyChanged();
        freezables().forEach(this::tryFreeze);
      }
    }
  }

  /**
   * Freezables are released in the reverse of their freeze order, and the change notice goes out
   * only after all are released.
   */
  private void unfreeze() {
    synchronized (freezables()) {
      if (!jdbcStore.isFrozen()) {
        Lists.reverse(freezables()).forEach(this::tryUnfreeze);
        notifyChanged();
      }
    }
  }

  /**
   * A failure is logged and skipped so the remaining freezables are still frozen.
   */
  private void tryFreeze(Freezable freezable) {
    try {
      freezable.freeze();
    }
    catch (Exception e) {
      log.warn("Problem freezing {}", freezable, e);
    }
  }

  private void tryUnfreeze(Freezable freezable) {
    try {
      freezable.unfreeze();
    }
    catch (Exception e) {
      log.warn("Problem unfreezing {}", freezable, e);
    }
  }

  private void saveUserFreezeRequest(final FreezeRequestData request) {
    try {
      jdbcStore.freeze(request);
    }
    catch (Exception e) {
      log.warn("Unable to persist freeze request, other nodes may be writable", e);
      throw e;
    }
  }

  @Nullable
  private String currentUserId() {
    ClientInfo clientInfo = clientInfoProvider.getCurrentThreadClientInfo();
    if (clientInfo == null) {
      return null;
    }
    // if a ClientInfo with null userid comes through, fill with "anonymous"
    return Optional.ofNullable(clientInfo.getUserid()).orElse(ANONYMOUS);
  }

  /**
   * Returns early while replicating, so a node reacting to another node's change posts no new
   * event; posting failures are only logged at debug level.
   */
  private void notifyChanged() {
    if (EventHelper.isReplicating()) {
      return;
    }

    try {
      eventManager.post(new FreezeRequestsChangedEvent());
    }
    catch (Exception e) {
      // best effort
      log.debug("Failed to broadcast freeze request", e);
    }
  }

  /**
   * Synchronized so the provider is resolved once and then cached; a null from the provider throws
   * NullPointerException.
   */
  private synchronized List<Freezable> freezables() {
    if (freezables == null) {
      freezables = ImmutableList.copyOf(Preconditions.checkNotNull(freezableProvider.get()));
    }
    return freezables;
  }
}
