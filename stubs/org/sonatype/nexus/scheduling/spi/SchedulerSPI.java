// Stand-in for the host's scheduler engine: tasks kept in a table of the shared database, each cron fire run by one node.
package org.sonatype.nexus.scheduling.spi;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskFactory;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskState;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.nexus.scheduling.schedule.Cron;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.support.CronExpression;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

/**
 * In Nexus, SchedulerSPI is an interface that the scheduler implements on Quartz; in this stub it
 * is itself the scheduler, which polls its own scheduled_task table and runs each due cron fire on
 * the one node whose claim succeeds.
 */
@Named
@Singleton
@ManagedLifecycle(phase = TASKS)
public class SchedulerSPI
    extends LifecycleSupport
{
  private static final String STORE_NAME = "nexus";

  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS scheduled_task ("
      + " id VARCHAR(64) PRIMARY KEY,"
      + " type_id VARCHAR(200) NOT NULL,"
      + " name VARCHAR(200),"
      + " cron VARCHAR(200) NOT NULL,"
      + " start_at TIMESTAMP WITH TIME ZONE NOT NULL,"
      + " next_run TIMESTAMP WITH TIME ZONE)";

  private static final String SELECT = "SELECT id, type_id, name, cron, start_at, next_run FROM scheduled_task";

  private final DataSessionSupplier sessionSupplier;

  private final Provider<TaskFactory> taskFactory;

  private final Provider<TaskResultStateStore> taskResultStateStore;

  private final Duration pollInterval;

  private ScheduledExecutorService poller;

  private ExecutorService runner;

  @Inject
  public SchedulerSPI(
      final DataSessionSupplier sessionSupplier,
      final Provider<TaskFactory> taskFactory,
      final Provider<TaskResultStateStore> taskResultStateStore,
      @Value("${nexus.scheduler.pollInterval:1s}") final Duration pollInterval)
  {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.taskFactory = checkNotNull(taskFactory);
    this.taskResultStateStore = checkNotNull(taskResultStateStore);
    this.pollInterval = checkNotNull(pollInterval);
    sessionSupplier.createTable(CREATE_TABLE);
  }

  @Override
  protected void doStart() throws Exception {
    runner = Executors.newCachedThreadPool(threads("task-run-%d"));
    poller = Executors.newSingleThreadScheduledExecutor(threads("task-scheduler-%d"));
    poller.scheduleWithFixedDelay(this::runDueTasks, 0, pollInterval.toMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  protected void doStop() throws Exception {
    poller.shutdownNow();
    runner.shutdownNow();
    runner.awaitTermination(10, TimeUnit.SECONDS);
  }

  public TaskInfo schedule(final TaskConfiguration configuration, final Cron cron) {
    Date nextRun = nextRun(cron, new Date());
    try (Connection connection = sessionSupplier.openConnection(STORE_NAME);
         PreparedStatement statement = connection.prepareStatement(
             "INSERT INTO scheduled_task (id, type_id, name, cron, start_at, next_run) VALUES (?, ?, ?, ?, ?, ?)")) {
      statement.setString(1, configuration.getId());
      statement.setString(2, configuration.getTypeId());
      statement.setString(3, configuration.getName());
      statement.setString(4, cron.getCronExpression());
      statement.setObject(5, toOffsetDateTime(cron.getStartAt()));
      statement.setObject(6, toOffsetDateTime(nextRun));
      statement.executeUpdate();
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not schedule task " + configuration.getName(), e);
    }
    return new TaskInfo(this, configuration, cron, nextRun);
  }

  public List<TaskInfo> listTasks() {
    return query(SELECT + " ORDER BY id", null);
  }

  public boolean remove(final String taskId) {
    try (Connection connection = sessionSupplier.openConnection(STORE_NAME);
         PreparedStatement statement = connection.prepareStatement("DELETE FROM scheduled_task WHERE id = ?")) {
      statement.setString(1, taskId);
      return statement.executeUpdate() > 0;
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not remove task " + taskId, e);
    }
  }

  private void runDueTasks() {
    try {
      Date now = new Date();
      for (TaskInfo due : query(SELECT + " WHERE next_run <= ? ORDER BY next_run", now)) {
        if (claim(due, nextRun((Cron) due.getSchedule(), now))) {
          runner.execute(() -> run(due));
        }
      }
    }
    catch (Exception e) {
      log.warn("Could not run due tasks", e);
    }
  }

  /**
   * Moves the task's next run on, from the fire time read. Only the node whose update finds that
   * fire time still in place runs the task.
   */
  private boolean claim(final TaskInfo due, final Date nextRun) throws SQLException {
    try (Connection connection = sessionSupplier.openConnection(STORE_NAME);
         PreparedStatement statement = connection.prepareStatement(
             "UPDATE scheduled_task SET next_run = ? WHERE id = ? AND next_run = ?")) {
      statement.setObject(1, toOffsetDateTime(nextRun));
      statement.setString(2, due.getId());
      statement.setObject(3, toOffsetDateTime(due.getNextFireTime()));
      return statement.executeUpdate() == 1;
    }
  }

  private void run(final TaskInfo taskInfo) {
    String name = taskInfo.getConfiguration().getName();
    TaskResultStateStore store = taskResultStateStore.get();
    Date started = new Date();
    TaskState endState = TaskState.FAILED;
    try {
      TaskSupport task = taskFactory.get().create(taskInfo.getConfiguration());
      store.taskStarted(taskInfo, started, task.getMessage());
      log.info("Task {} started", name);
      task.call();
      endState = TaskState.OK;
    }
    catch (Exception e) {
      log.warn("Task {} failed", name, e);
    }
    finally {
      store.taskFinished(taskInfo, started, endState, System.currentTimeMillis() - started.getTime());
      log.info("Task {} finished: {}", name, endState);
    }
  }

  private List<TaskInfo> query(final String sql, final Date dueBy) {
    List<TaskInfo> tasks = new ArrayList<>();
    try (Connection connection = sessionSupplier.openConnection(STORE_NAME);
         PreparedStatement statement = connection.prepareStatement(sql)) {
      if (dueBy != null) {
        statement.setObject(1, toOffsetDateTime(dueBy));
      }
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          TaskConfiguration configuration = new TaskConfiguration();
          configuration.setId(rs.getString("id"));
          configuration.setTypeId(rs.getString("type_id"));
          configuration.setName(rs.getString("name"));
          Cron cron = new Cron(toDate(rs.getObject("start_at", OffsetDateTime.class)), rs.getString("cron"));
          tasks.add(new TaskInfo(this, configuration, cron, toDate(rs.getObject("next_run", OffsetDateTime.class))));
        }
      }
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not read scheduled tasks", e);
    }
    return tasks;
  }

  /**
   * @return the first fire after both the given time and the schedule's start, or null if none
   */
  private static Date nextRun(final Cron cron, final Date after) {
    Date from = after.after(cron.getStartAt()) ? after : cron.getStartAt();
    ZonedDateTime next = CronExpression.parse(cron.getCronExpression())
        .next(ZonedDateTime.ofInstant(from.toInstant(), ZoneId.systemDefault()));
    return next == null ? null : Date.from(next.toInstant());
  }

  static OffsetDateTime toOffsetDateTime(final Date date) {
    return date == null ? null : OffsetDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
  }

  static Date toDate(final OffsetDateTime time) {
    return time == null ? null : Date.from(time.toInstant());
  }

  private static ThreadFactory threads(final String nameFormat) {
    return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
  }
}
