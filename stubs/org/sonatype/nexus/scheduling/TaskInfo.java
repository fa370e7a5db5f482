// Stand-in for the host's scheduled task: its configuration, schedule and next fire time, as read from the scheduler.
package org.sonatype.nexus.scheduling;

import java.util.Date;

import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.spi.SchedulerSPI;

import static com.google.common.base.Preconditions.checkNotNull;

public class TaskInfo
{
  private final SchedulerSPI scheduler;

  private final TaskConfiguration configuration;

  private final Schedule schedule;

  private final Date nextFireTime;

  public TaskInfo(
      final SchedulerSPI scheduler,
      final TaskConfiguration configuration,
      final Schedule schedule,
      final Date nextFireTime)
  {
    this.scheduler = checkNotNull(scheduler);
    this.configuration = checkNotNull(configuration);
    this.schedule = checkNotNull(schedule);
    this.nextFireTime = nextFireTime;
  }

  public String getId() {
    return configuration.getId();
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  public Schedule getSchedule() {
    return schedule;
  }

  public Date getNextFireTime() {
    return nextFireTime;
  }

  /**
   * Removes the task from the schedule of every node.
   */
  public boolean remove() {
    return scheduler.remove(getId());
  }
}
