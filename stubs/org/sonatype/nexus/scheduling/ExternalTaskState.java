// Stand-in for the host's task state as shown outside the scheduler: state, next fire and last run.
package org.sonatype.nexus.scheduling;

import java.util.Date;

public class ExternalTaskState
{
  private final TaskState state;

  private final Date nextFireTime;

  private final TaskState lastEndState;

  private final Date lastRunStarted;

  private final Long lastRunDuration;

  private final String progress;

  /**
   * From the task alone: waiting for its next fire, with no run known.
   */
  public ExternalTaskState(final TaskInfo taskInfo) {
    this(TaskState.WAITING, taskInfo.getNextFireTime(), null, null, null, null);
  }

  public ExternalTaskState(
      final TaskState state,
      final Date nextFireTime,
      final TaskState lastEndState,
      final Date lastRunStarted,
      final Long lastRunDuration,
      final String progress)
  {
    this.state = state;
    this.nextFireTime = nextFireTime;
    this.lastEndState = lastEndState;
    this.lastRunStarted = lastRunStarted;
    this.lastRunDuration = lastRunDuration;
    this.progress = progress;
  }

  public TaskState getState() {
    return state;
  }

  public Date getNextFireTime() {
    return nextFireTime;
  }

  public TaskState getLastEndState() {
    return lastEndState;
  }

  public Date getLastRunStarted() {
    return lastRunStarted;
  }

  /**
   * In milliseconds.
   */
  public Long getLastRunDuration() {
    return lastRunDuration;
  }

  public String getProgress() {
    return progress;
  }
}
