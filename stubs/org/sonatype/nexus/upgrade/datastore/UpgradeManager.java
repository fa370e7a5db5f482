// Stand-in for the host's upgrade manager: applies the DatabaseMigrationStep beans in version order and keeps the
// applied versions (the highest is the schema's current version) in a database table (JDBC).
package org.sonatype.nexus.upgrade.datastore;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.flywaydb.core.api.MigrationVersion;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.upgrade.events.UpgradeCompletedEvent;
import org.sonatype.nexus.common.upgrade.events.UpgradeFailedEvent;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.util.ClassUtils;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class UpgradeManager
    extends ComponentSupport
{
  private static final String STORE = "nexus";

  // serialises migrations and baselines of all nodes (pg_advisory_xact_lock key)
  private static final long LOCK_KEY = 0x75706772616465L;

  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS upgrade_migration_history ("
      + " version VARCHAR(100) NOT NULL PRIMARY KEY,"
      + " step VARCHAR(400),"
      + " applied_by VARCHAR(200),"
      + " node_ids TEXT,"
      + " applied_at TIMESTAMP WITH TIME ZONE NOT NULL DEFAULT now())";

  private static final String SELECT_VERSIONS = "SELECT version FROM upgrade_migration_history";

  private static final String INSERT = "INSERT INTO upgrade_migration_history (version, step, applied_by, node_ids)"
      + " VALUES (?, ?, ?, ?)";

  private static final String LOCK = "SELECT pg_advisory_xact_lock(?)";

  private final DataSessionSupplier sessionSupplier;

  private final ObjectProvider<DatabaseMigrationStep> steps;

  private final EventManager eventManager;

  @Inject
  public UpgradeManager(
      final DataSessionSupplier sessionSupplier,
      final ObjectProvider<DatabaseMigrationStep> steps,
      final EventManager eventManager)
  {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.steps = checkNotNull(steps);
    this.eventManager = checkNotNull(eventManager);
    sessionSupplier.createTable(CREATE_TABLE);
  }

  /**
   * The highest version recorded (applied or baseline), empty when nothing is recorded.
   */
  public Optional<MigrationVersion> getCurrentVersion() {
    try (Connection connection = sessionSupplier.openConnection(STORE)) {
      return currentVersion(connection);
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not read the schema version", e);
    }
  }

  /**
   * The highest version of the known migration steps.
   */
  public Optional<MigrationVersion> getMaxMigrationVersion() {
    return versionedSteps().stream()
        .map(UpgradeManager::version)
        .max(Comparator.naturalOrder());
  }

  public boolean requiresMigration() {
    return !pendingSteps(getCurrentVersion()).isEmpty();
  }

  /**
   * Whether the schema is at or past the version of the given step (applied, or covered by the baseline).
   */
  public boolean isMigrationApplied(final Class<?> stepType) {
    Optional<MigrationVersion> current = getCurrentVersion();
    return current.isPresent() && versionedSteps().stream()
        .filter(step -> ClassUtils.getUserClass(step).equals(stepType))
        .anyMatch(step -> current.get().isAtLeast(version(step).getVersion()));
  }

  public void migrate() throws Exception {
    migrate(null, List.of());
  }

  /**
   * Applies the pending steps in version order, each in its own transaction, recording who asked and which nodes
   * took part.
   */
  public synchronized void migrate(@Nullable final String user, final List<String> nodeIds) throws Exception {
    List<DatabaseMigrationStep> pending = pendingSteps(getCurrentVersion());
    if (pending.isEmpty()) {
      log.debug("No pending migrations");
      return;
    }
    try {
      for (DatabaseMigrationStep step : pending) {
        apply(step, user, nodeIds);
      }
    }
    catch (Exception e) {
      log.error("Migration failed", e);
      eventManager.post(new UpgradeFailedEvent(versionString(), e.getMessage()));
      throw e;
    }
    eventManager.post(new UpgradeCompletedEvent(versionString()));
  }

  /**
   * Records the given version as the baseline when no version is recorded yet.
   */
  public void checkBaseline(final String version) {
    try (Connection connection = sessionSupplier.openConnection(STORE)) {
      connection.setAutoCommit(false);
      try {
        lock(connection);
        if (currentVersion(connection).isEmpty()) {
          log.info("Recording baseline schema version {}", version);
          record(connection, MigrationVersion.fromVersion(version), null, null, List.of());
        }
        connection.commit();
      }
      catch (SQLException e) {
        connection.rollback();
        throw e;
      }
      finally {
        connection.setAutoCommit(true);
      }
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not record the baseline " + version, e);
    }
  }

  private void apply(final DatabaseMigrationStep step, @Nullable final String user, final List<String> nodeIds)
      throws Exception
  {
    MigrationVersion version = version(step);
    try (Connection connection = sessionSupplier.openConnection(STORE)) {
      connection.setAutoCommit(false);
      try {
        lock(connection);
        // another node may have applied it meanwhile
        Optional<MigrationVersion> current = currentVersion(connection);
        if (current.isPresent() && current.get().isAtLeast(version.getVersion())) {
          connection.rollback();
          return;
        }
        log.info("Migrating schema to {} with {}", version, ClassUtils.getUserClass(step).getName());
        step.migrate(connection);
        record(connection, version, ClassUtils.getUserClass(step).getName(), user, nodeIds);
        connection.commit();
      }
      catch (Exception e) {
        connection.rollback();
        throw e;
      }
      finally {
        connection.setAutoCommit(true);
      }
    }
  }

  private List<DatabaseMigrationStep> pendingSteps(final Optional<MigrationVersion> current) {
    return versionedSteps().stream()
        .filter(step -> current.isEmpty() || version(step).isNewerThan(current.get().getVersion()))
        .collect(Collectors.toList());
  }

  /**
   * The steps that have a version, in version order.
   */
  private List<DatabaseMigrationStep> versionedSteps() {
    return steps.stream()
        .filter(step -> step.version().isPresent())
        .sorted(Comparator.comparing(UpgradeManager::version))
        .collect(Collectors.toList());
  }

  private static MigrationVersion version(final DatabaseMigrationStep step) {
    return MigrationVersion.fromVersion(step.version().get());
  }

  @Nullable
  private String versionString() {
    return getCurrentVersion().map(MigrationVersion::getVersion).orElse(null);
  }

  private static Optional<MigrationVersion> currentVersion(final Connection connection) throws SQLException {
    List<MigrationVersion> versions = new ArrayList<>();
    try (Statement statement = connection.createStatement();
         ResultSet rows = statement.executeQuery(SELECT_VERSIONS)) {
      while (rows.next()) {
        versions.add(MigrationVersion.fromVersion(rows.getString(1)));
      }
    }
    return versions.stream().max(Comparator.naturalOrder());
  }

  private static void lock(final Connection connection) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(LOCK)) {
      statement.setLong(1, LOCK_KEY);
      statement.execute();
    }
  }

  private static void record(
      final Connection connection,
      final MigrationVersion version,
      @Nullable final String step,
      @Nullable final String user,
      final List<String> nodeIds) throws SQLException
  {
    try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
      statement.setString(1, version.getVersion());
      statement.setString(2, step);
      statement.setString(3, user);
      statement.setString(4, nodeIds.isEmpty() ? null : String.join(",", nodeIds));
      statement.executeUpdate();
    }
  }
}
