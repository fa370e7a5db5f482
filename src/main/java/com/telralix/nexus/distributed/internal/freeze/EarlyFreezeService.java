/*
 * Freezes every injected Freezable at the STORAGE lifecycle phase when the freeze_requests table
 * holds any row, so a node that starts while frozen is read-only from early on. It never unfreezes
 * anything; DistributedFreezeService applies the current state when it starts.
 */
package com.telralix.nexus.distributed.internal.freeze;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.nexus.common.app.Freezable;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Freezes the registered freezables early in the lifecycle if the database holds freeze requests.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.STORAGE)
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
public class EarlyFreezeService
    extends StateGuardLifecycleSupport
{
  private final List<Freezable> freezables;

  private final FreezeRequestJdbcStore store;

  @Inject
  public EarlyFreezeService(final FreezeRequestJdbcStore store, final List<Freezable> freezables) {
    this.store = Preconditions.checkNotNull(store);
    this.freezables = Preconditions.checkNotNull(freezables);
  }

  @Override
  protected void doStart() {
    // On an SQL error, including a missing table on a fresh database, isFrozen returns false and
    // nothing is frozen.
    if (store.isFrozen()) {
      log.info("Database set to read-only mode.");
      freezables.forEach(this::tryFreeze);
    }
  }

  /**
   * Logs and continues, so one failing freezable does not stop the others.
   */
  private void tryFreeze(Freezable freezable) {
    try {
      freezable.freeze();
    }
    catch (Exception e) {
      log.warn("Problem freezing {}", freezable, e);
    }
  }
}
