// Stand-in for the host's task scheduler bean: hands scheduling to the scheduler SPI, which keeps tasks in the shared database.
package org.sonatype.nexus.scheduling;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.UUID;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.scheduling.schedule.Cron;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;
import org.springframework.beans.factory.annotation.Value;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class TaskSchedulerImpl
    extends ComponentSupport
    implements TaskScheduler
{
  private final Provider<SchedulerSPI> scheduler;

  private final ScheduleFactory scheduleFactory = new ScheduleFactory();

  /**
   * eventManager, taskFactory and changeRepoBlobstoreTaskEnabled are taken for the subclass's sake;
   * the scheduler SPI makes and runs the tasks.
   */
  @Inject
  public TaskSchedulerImpl(
      final EventManager eventManager,
      final TaskFactory taskFactory,
      final Provider<SchedulerSPI> scheduler,
      @Value("${nexus.change.repo.blobstore.task.enabled:false}") final boolean changeRepoBlobstoreTaskEnabled)
  {
    this.scheduler = checkNotNull(scheduler);
  }

  @Override
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    TaskConfiguration configuration = new TaskConfiguration();
    configuration.setId(UUID.randomUUID().toString());
    configuration.setTypeId(checkNotNull(typeId));
    return configuration;
  }

  @Override
  public ScheduleFactory getScheduleFactory() {
    return scheduleFactory;
  }

  @Override
  public TaskInfo scheduleTask(final TaskConfiguration config, final Schedule schedule) {
    // Only cron schedules are accepted in this stub, unlike Nexus, which also takes manual, once,
    // hourly, daily, weekly and monthly schedules.
    checkArgument(schedule instanceof Cron, "Only cron schedules are supported: %s", schedule);
    TaskInfo taskInfo = scheduler.get().schedule(config, (Cron) schedule);
    log.info("Scheduled task {} ({}) on {}", config.getName(), config.getTypeId(), ((Cron) schedule).getCronExpression());
    return taskInfo;
  }

  @Override
  public List<TaskInfo> listsTasks() {
    return scheduler.get().listTasks();
  }

  public ExternalTaskState toExternalTaskState(final TaskInfo taskInfo) {
    // The state is always WAITING with no last run here, whereas Nexus reports the task's actual
    // state and last result.
    return new ExternalTaskState(taskInfo);
  }
}
