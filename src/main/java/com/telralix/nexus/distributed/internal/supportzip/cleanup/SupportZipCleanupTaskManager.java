package com.telralix.nexus.distributed.internal.supportzip.cleanup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Cron;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * This bean manages the support zip cleanup task scheduling.
 *
 * It schedules a daily support zip cleanup task. The task is only created if it does not already
 * exist.
 */

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SupportZipCleanupTaskManager
    extends LifecycleSupport
{
  //run at 01:00 daily
  @VisibleForTesting
  static final String DAILY_CRON = "0 0 1 * * ?";

  /**
   * removeDuplicates matches this exact name, so tasks saved under an older name are never pruned.
   */
  @VisibleForTesting
  static final String TASK_NAME = "Cleanup support zip service";

  private final TaskScheduler taskScheduler;

  @Inject
  public SupportZipCleanupTaskManager(final TaskScheduler taskScheduler) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  @Override
  protected void doStart() throws Exception {
    // Matches on type id only, so a task of this type with any name or schedule suppresses
    // creation.
    if (!doesTaskExist()) {
      TaskConfiguration taskConfig =
          taskScheduler.createTaskConfigurationInstance(SupportZipCleanupTaskDescriptor.TYPE_ID);
      taskConfig.setName(TASK_NAME);

      Cron run1amEveryDay = taskScheduler.getScheduleFactory().cron(new Date(), DAILY_CRON);

      taskScheduler.scheduleTask(taskConfig, run1amEveryDay);
      log.debug("Cleanup support zip task scheduled");
    }

    // Runs on every start, even when nothing was scheduled here, so races between nodes get
    // resolved.
    removeDuplicates();
  }

  private boolean doesTaskExist() {
    return taskScheduler.listsTasks().stream().anyMatch(SupportZipCleanupTaskManager::isCleanupTask);
  }

  /**
   * Cleanup existing tasks.
   * Several clustered nodes may each pass the doesTaskExist check and schedule a task; this keeps a single
   * cleanup task with the expected name and schedule.
   */
  private void removeDuplicates() {
    // Sorting by id makes every node keep the same task when several prune at once.
    List<TaskInfo> tasks = taskScheduler.listsTasks()
        .stream()
        .filter(SupportZipCleanupTaskManager::isCleanupTask)
        .filter(info -> TASK_NAME.equals(info.getConfiguration().getName()))
        .filter(scheduleMatches())
        .sorted(Comparator.comparing(TaskInfo::getId))
        .collect(Collectors.toList());

    // Tasks whose name or schedule differs never reach this list and are never removed.
    if (tasks.size() > 1) {
      // Keep the first as sorted, remove the rest
      tasks.subList(1, tasks.size()).forEach(TaskInfo::remove);
    }
  }

  private static boolean isCleanupTask(TaskInfo info) {
    return SupportZipCleanupTaskDescriptor.TYPE_ID.equals(info.getConfiguration().getTypeId());
  }

  /**
   * Only the cron expression strings are compared, so tasks created at different start dates still
   * match.
   */
  private Predicate<TaskInfo> scheduleMatches() {
    Cron cron = taskScheduler.getScheduleFactory().cron(new Date(), DAILY_CRON);

    return taskInfo -> {
      Schedule schedule = taskInfo.getSchedule();

      return schedule instanceof Cron && cron.getCronExpression().equals(((Cron) schedule).getCronExpression());
    };
  }

}
