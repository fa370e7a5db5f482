// Stand-in for the host's cron schedule: a cron expression with seconds, e.g. "0 0 1 * * ?".
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

import static com.google.common.base.Preconditions.checkNotNull;

public class Cron
    extends Schedule
{
  private final String cronExpression;

  public Cron(final Date startAt, final String cronExpression) {
    super(startAt);
    this.cronExpression = checkNotNull(cronExpression);
  }

  public String getCronExpression() {
    return cronExpression;
  }

  @Override
  public String toString() {
    return "Cron{" + cronExpression + ", from " + getStartAt() + "}";
  }
}
