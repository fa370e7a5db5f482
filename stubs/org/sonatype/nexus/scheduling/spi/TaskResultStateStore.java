// Stand-in for the host's task result store: each task's current state and last run, in the shared database.
package org.sonatype.nexus.scheduling.spi;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Optional;

import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskState;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.scheduling.spi.SchedulerSPI.toDate;
import static org.sonatype.nexus.scheduling.spi.SchedulerSPI.toOffsetDateTime;

@Named
@Singleton
public class TaskResultStateStore
{
  private static final String STORE_NAME = "nexus";

  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS task_result_state ("
      + " task_id VARCHAR(64) PRIMARY KEY,"
      + " state VARCHAR(20) NOT NULL,"
      + " last_end_state VARCHAR(20),"
      + " last_run_started TIMESTAMP WITH TIME ZONE,"
      + " last_run_duration BIGINT,"
      + " progress VARCHAR(1000))";

  private final DataSessionSupplier sessionSupplier;

  @Inject
  public TaskResultStateStore(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    sessionSupplier.createTable(CREATE_TABLE);
  }

  /**
   * @return empty if the task has never run
   */
  public Optional<ExternalTaskState> getState(final TaskInfo taskInfo) {
    try (Connection connection = sessionSupplier.openConnection(STORE_NAME);
         PreparedStatement statement = connection.prepareStatement(
             "SELECT state, last_end_state, last_run_started, last_run_duration, progress"
                 + " FROM task_result_state WHERE task_id = ?")) {
      statement.setString(1, taskInfo.getId());
      try (ResultSet rs = statement.executeQuery()) {
        if (!rs.next()) {
          return Optional.empty();
        }
        String lastEndState = rs.getString("last_end_state");
        return Optional.of(new ExternalTaskState(
            TaskState.valueOf(rs.getString("state")),
            taskInfo.getNextFireTime(),
            lastEndState == null ? null : TaskState.valueOf(lastEndState),
            toDate(rs.getObject("last_run_started", OffsetDateTime.class)),
            rs.getObject("last_run_duration", Long.class),
            rs.getString("progress")));
      }
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not read state of task " + taskInfo.getId(), e);
    }
  }

  public void taskStarted(final TaskInfo taskInfo, final Date started, final String progress) {
    update("INSERT INTO task_result_state (task_id, state, last_run_started, progress) VALUES (?, ?, ?, ?)"
            + " ON CONFLICT (task_id) DO UPDATE SET state = EXCLUDED.state,"
            + " last_run_started = EXCLUDED.last_run_started, progress = EXCLUDED.progress",
        taskInfo.getId(), TaskState.RUNNING.name(), toOffsetDateTime(started), progress);
  }

  public void taskFinished(final TaskInfo taskInfo, final Date started, final TaskState endState, final long duration) {
    update("INSERT INTO task_result_state (task_id, state, last_end_state, last_run_started, last_run_duration)"
            + " VALUES (?, ?, ?, ?, ?)"
            + " ON CONFLICT (task_id) DO UPDATE SET state = EXCLUDED.state, last_end_state = EXCLUDED.last_end_state,"
            + " last_run_started = EXCLUDED.last_run_started, last_run_duration = EXCLUDED.last_run_duration",
        taskInfo.getId(), TaskState.WAITING.name(), endState.name(), toOffsetDateTime(started), duration);
  }

  private void update(final String sql, final Object... values) {
    try (Connection connection = sessionSupplier.openConnection(STORE_NAME);
         PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        if (values[i] == null) {
          statement.setNull(i + 1, Types.VARCHAR);
        }
        else {
          statement.setObject(i + 1, values[i]);
        }
      }
      statement.executeUpdate();
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not record task state", e);
    }
  }
}
