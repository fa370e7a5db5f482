/*
 * Reads and writes the freeze_requests table with plain JDBC on connections to the "nexus" data
 * store, and each operation opens and closes its own connection. The frozen check counts rows, and
 * an insert captures the generated id. Deletes share one update helper that binds its parameters
 * through a ParameterSetter. handle maps SQL failures to DuplicateKeyException or
 * DataAccessException, except in isFrozen, which reports false instead.
 */
package com.telralix.nexus.distributed.internal.freeze;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
public class FreezeRequestJdbcStore
    extends StateGuardLifecycleSupport
{
  private static final String TABLE_NOT_FOUND = "42S02";

  private static final String DELETE_BY_TOKEN = "DELETE FROM freeze_requests WHERE token = ?;";

  private static final String DELETE_BY_USER = "DELETE FROM freeze_requests WHERE frozen_by = ?;";

  private static final String DELETE_ALL = "DELETE FROM freeze_requests";

  private static final String INSERT =
      "INSERT INTO freeze_requests (token, reason, frozen_by, frozen_by_ip) VALUES (?, ?, ?, ?)";

  private final DataSessionSupplier sessionSupplier;

  @Inject
  public FreezeRequestJdbcStore(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = Preconditions.checkNotNull(sessionSupplier);
  }

  /**
   * Removes every row and returns how many were deleted; there are no parameters to bind.
   */
  public int clear() {
    return update(DELETE_ALL, stmt -> Collections.emptyList());
  }

  /**
   * Returns {@code true} if any freeze requests are present, false otherwise.
   */
  public boolean isFrozen() {
    // Any other SQL error is logged and also yields false, so callers then see the node as not
    // frozen.
    try (Connection conn = sessionSupplier.openConnection("nexus");
        PreparedStatement statement = conn.prepareStatement("SELECT count(*) FROM freeze_requests")) {
      ResultSet result = statement.executeQuery();
      // count(*) returns one row; for example, 2 rows give true and 0 rows give false.
      return result.next() && result.getInt(1) > 0;
    }
    catch (SQLException e) {
      if (!TABLE_NOT_FOUND.equals(e.getSQLState())) { // a missing table is not reported
        log.warn("An unexpected error occurred while checking read-only state", e);
      }
      return false;
    }
  }

  /**
   * Persists the given freeze request via a JDBC-specific sql call
   */
  public void freeze(final FreezeRequestData request) {
    insert(request);
  }

  /**
   * Binds the parameters of a prepared statement
   */
  @FunctionalInterface
  private interface ParameterSetter
  {
    /**
     * Declared instead of Consumer because the PreparedStatement setters throw the checked
     * SQLException.
     */
    void accept(PreparedStatement s) throws SQLException;
  }

  /**
   * Deletes any freeze request with a matching token
   */
  public boolean releaseByToken(final String token) {
    // True when at least one row was deleted; on error handle throws, so -1 never reaches the
    // comparison.
    return update(DELETE_BY_TOKEN, stmt -> stmt.setString(1, token)) > 0;
  }

  /**
   * Deletes any freeze requests frozen by this userId
   */
  public void releaseByUser(final String userId) {
    update(DELETE_BY_USER, stmt -> stmt.setString(1, userId));
  }

  /**
   * Binds only token, reason, frozen_by and frozen_by_ip, then stores the generated key it reads
   * back as the id on the request passed in.
   */
  private void insert(final FreezeRequestData freezeRequest) {
    try (Connection conn = sessionSupplier.openConnection("nexus");
        PreparedStatement stmt = conn.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {

      stmt.setString(1, freezeRequest.token().orElse(null));
      stmt.setString(2, freezeRequest.reason());
      stmt.setString(3, freezeRequest.frozenBy().orElse(null));
      stmt.setString(4, freezeRequest.frozenByIp().orElse(null));
      stmt.executeUpdate();
      ResultSet generatedKeys = stmt.getGeneratedKeys();
      generatedKeys.next();
      freezeRequest.setId(generatedKeys.getInt(1));
    }
    catch (SQLException e) {
      handle(e);
    }
  }

  /**
   * Returns the affected row count from executeUpdate. The -1 after handle is never returned
   * because handle always throws; it is there only because Java cannot see that.
   */
  private int update(final String sql, final ParameterSetter setter) {
    try (Connection conn = sessionSupplier.openConnection("nexus");
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      setter.accept(stmt);
      return stmt.executeUpdate();
    }
    catch (SQLException e) {
      handle(e);
      return -1;
    }
  }

  /**
   * SQLState 23505 becomes DuplicateKeyException; any other state, or a null state, becomes
   * DataAccessException.
   */
  private static void handle(final SQLException e) {
    String sqlState = e.getSQLState();
    if (sqlState != null) {
      switch (sqlState) {

        case "23505": // Unique violation
          throw new DuplicateKeyException(e);
      }
    }
    throw new DataAccessException("An unexpected error occurred", e);
  }
}
