// Stand-in for the host's task schedule: when a task runs, from its start date on.
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class Schedule
{
  private final Date startAt;

  protected Schedule(final Date startAt) {
    this.startAt = checkNotNull(startAt);
  }

  public Date getStartAt() {
    return startAt;
  }
}
