// Stand-in for the host's task scheduler: schedules tasks and lists the scheduled ones.
package org.sonatype.nexus.scheduling;

import java.util.List;

import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.ScheduleFactory;

public interface TaskScheduler
{
  TaskConfiguration createTaskConfigurationInstance(String typeId);

  ScheduleFactory getScheduleFactory();

  TaskInfo scheduleTask(TaskConfiguration config, Schedule schedule);

  List<TaskInfo> listsTasks();
}
