/*
 * Periodically asks the CacheStore to drop stale entries while the application is running. The
 * constructor validates the interval. doStart registers with the PeriodicJobService and schedules
 * clearStale, and doStop cancels that job before releasing the job service. The lifecycle starts
 * it in the SERVICES phase.
 */
package com.telralix.nexus.distributed.cache;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

/**
 * Service which checks expired cache data to delete
 */
@ManagedLifecycle(phase = SERVICES)
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.sql.cache.enabled", havingValue = "true")
public class SqlCacheService
    extends LifecycleSupport
{
  private final CacheStore store;

  private final PeriodicJobService periodicJobService;

  /**
   * Minutes between cleanups, read from nexus.datastore.sql.cache.clearInterval, with a default of
   * 60.
   */
  private final int clearIntervalMin;

  /**
   * Set by doStart and used by doStop to cancel the job.
   */
  private PeriodicJob clearTask;

  @Inject
  public SqlCacheService(
      final CacheStore store,
      final PeriodicJobService periodicJobService,
      @Value("${nexus.datastore.sql.cache.clearInterval:60}") final int clearIntervalMin)
  {
    this.store = checkNotNull(store);
    this.periodicJobService = checkNotNull(periodicJobService);

    // A zero or negative value fails construction with IllegalStateException, so no job is ever
    // scheduled without a gap between runs.
    checkState(clearIntervalMin > 0, "Clear time interval should be positive");
    this.clearIntervalMin = clearIntervalMin;
  }

  @Override
  protected void doStart() throws Exception {
    log.debug("Starting SQL cache cleanup task with time interval: {} minutes", clearIntervalMin);
    // The job service is marked in use before the job is scheduled, and doStop calls stopUsing
    // only after cancel, which mirrors this order.
    periodicJobService.startUsing();
    // Multiplies the minutes by 60, so the default of 60 minutes passes 3600.
    clearTask = periodicJobService.schedule(this::clearStale, clearIntervalMin * 60);
  }

  @Override
  protected void doStop() throws Exception {
    clearTask.cancel();
    periodicJobService.stopUsing();
  }

  private void clearStale() {
    log.debug("Removing stale cache data");
    store.removeStale();
  }
}
