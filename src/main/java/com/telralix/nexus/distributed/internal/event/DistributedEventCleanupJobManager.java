/*
 * Schedules a periodic job that deletes old distributed events from the store while the clustered
 * datastore is enabled. Starting the component registers with the periodic job service and
 * schedules the cleanup. Stopping it cancels the job and then releases the service. One configured
 * minute count serves as both the age limit passed to the store and the period of the job.
 */
package com.telralix.nexus.distributed.internal.event;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.event.DistributedEventStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Optional;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ManagedLifecycle(phase = TASKS)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DistributedEventCleanupJobManager extends StateGuardLifecycleSupport {

  private final PeriodicJobService periodicJobService;

  private final DistributedEventStore distributedEventStore;

  /**
   * Used both as the age passed to the store and as the job period, so with the default of 60 the
   * store is asked every 60 minutes to remove events older than 60 minutes.
   */
  private final int minutesAgo;

  /**
   * Stays empty until doStart schedules the job, so doStop cancels nothing if scheduling never
   * happened.
   */
  private Optional<PeriodicJob> job = Optional.empty();

  @Inject
  public DistributedEventCleanupJobManager(
      final PeriodicJobService periodicJobService,
      final DistributedEventStore distributedEventStore,
      @Value("${nexus.distributed.events.minutesAgo:60}") final int minutesAgo)
  {
    this.periodicJobService = checkNotNull(periodicJobService);
    this.distributedEventStore = checkNotNull(distributedEventStore);
    // Zero or a negative value is rejected when the bean is built, before anything is scheduled.
    checkArgument(minutesAgo > 0, "nexus.distributed.events.minutesAgo must be larger than 0");
    this.minutesAgo = minutesAgo;
  }

  @Override
  protected void doStart() throws Exception {
    // Registers use of the service before scheduling, and doStop undoes it with stopUsing.
    periodicJobService.startUsing();

    job = Optional
        .of(periodicJobService.schedule(this::cleanupOldEvents, Duration.ofMinutes(minutesAgo)));
  }

  @Override
  protected void doStop() throws Exception {
    // The job is cancelled before stopUsing, so it is not left scheduled after the service is
    // released.
    job.ifPresent(PeriodicJob::cancel);
    periodicJobService.stopUsing();
  }

  protected void cleanupOldEvents() {
    // Any exception from the store is logged here and not rethrown out of the scheduled callback.
    try {
      distributedEventStore.cleanupOldEvents(minutesAgo);
    } catch (Exception e) {
      // The full stack trace is logged only when debug logging is on; otherwise only the message
      // is logged, at warn level either way.
      if (log.isDebugEnabled()) {
        log.warn("Failed to remove old distributed events", e);
      } else {
        log.warn("Failed to remove old distributed events: {}", e.getMessage());
      }
    }
  }
}
