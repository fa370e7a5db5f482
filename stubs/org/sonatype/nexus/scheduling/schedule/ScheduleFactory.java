// Stand-in for the host's schedule factory: makes schedules, refusing cron expressions that do not parse.
package org.sonatype.nexus.scheduling.schedule;

import java.util.Date;

import org.springframework.scheduling.support.CronExpression;

public class ScheduleFactory
{
  public Cron cron(final Date startAt, final String cronExpression) {
    // Throws IllegalArgumentException for a bad expression.
    CronExpression.parse(cronExpression);
    return new Cron(startAt, cronExpression);
  }
}
