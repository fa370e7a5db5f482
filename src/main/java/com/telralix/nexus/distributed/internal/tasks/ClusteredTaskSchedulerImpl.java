/*
 * Makes a task's externally reported state come from a shared task-result state store instead of
 * the base scheduler's own view. The constructor passes the event manager, lazily resolved task
 * factory, scheduler provider and blobstore-task flag to the superclass and keeps only the store
 * provider. The store is fetched from that provider on every lookup. Tasks with no stored entry
 * fall back to the base state built from their TaskInfo.
 */
package com.telralix.nexus.distributed.internal.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Priority;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.TaskFactory;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskSchedulerImpl;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;
import org.sonatype.nexus.scheduling.spi.TaskResultStateStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Clustered implementation of {@link TaskSchedulerImpl} using the {@link TaskResultStateStore}.
 */
@Singleton
@Priority(Integer.MAX_VALUE)
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Order(Ordered.HIGHEST_PRECEDENCE)
@Primary
@FeatureFlag(name = "nexus.datastore.clustered.enabled")
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class ClusteredTaskSchedulerImpl
    extends TaskSchedulerImpl
{
  /**
   * Kept as a provider and resolved per call, so the store does not have to exist when this bean
   * is constructed.
   */
  private final Provider<TaskResultStateStore> taskResultStateStore;

  @Inject
  public ClusteredTaskSchedulerImpl(
      final EventManager eventManager,
      @Lazy final TaskFactory taskFactory,
      final Provider<TaskResultStateStore> taskResultStateStore,
      final Provider<SchedulerSPI> scheduler,
      @Value("${nexus.change.repo.blobstore.task.enabled:false}")
      final boolean changeRepoBlobstoreTaskEnabled)
  {
    super(eventManager, taskFactory, scheduler, changeRepoBlobstoreTaskEnabled);
    // Only the provider itself is checked here; a provider that later yields null is caught in
    // getTaskResultStateStore.
    this.taskResultStateStore = checkNotNull(taskResultStateStore);
  }

  /**
   * Resolves the store at call time; checkState throws IllegalStateException if the provider
   * returns null, so callers never get a null store.
   */
  private TaskResultStateStore getTaskResultStateStore() {
    TaskResultStateStore result = taskResultStateStore.get();
    checkState(result != null);
    return result;
  }

  @Override
  public ExternalTaskState toExternalTaskState(final TaskInfo taskInfo) {
    // Copies the state, next fire time, last end state, last run start, last run duration and
    // progress from the stored entry into an ExternalTaskState; an empty Optional means the store
    // has nothing for this task, and the TaskInfo-only constructor is used instead.
    return getTaskResultStateStore().getState(taskInfo)
        .map(clusteredTaskStates -> new ExternalTaskState(
            clusteredTaskStates.getState(),
            clusteredTaskStates.getNextFireTime(),
            clusteredTaskStates.getLastEndState(),
            clusteredTaskStates.getLastRunStarted(),
            clusteredTaskStates.getLastRunDuration(),
            clusteredTaskStates.getProgress()
        ))
        .orElseGet(() -> new ExternalTaskState(taskInfo));
  }
}
