/*
 * Migration step for version 2.1 that runs a single CREATE TABLE statement on the caller's
 * connection.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat.upgrade;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;

/**
 * Makes the node heartbeat table (the same table the heartbeat mapper's createSchema makes, so either may run first).
 */
@Named
@Singleton
public class NodeHeartbeatDatabaseMigrationStep
    implements DatabaseMigrationStep
{
  /**
   * IF NOT EXISTS keeps a rerun from failing. node_id is the primary key, so each node has at most
   * one row.
   */
  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS node_heartbeat ("
      + " node_id VARCHAR(200) PRIMARY KEY,"
      + " node_info JSONB NOT NULL,"
      + " hostname VARCHAR(255) NOT NULL,"
      + " heartbeat_time TIMESTAMP WITH TIME ZONE NOT NULL)";

  @Override
  public Optional<String> version() {
    return Optional.of("2.1");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    try (Statement statement = connection.createStatement()) {
      statement.execute(CREATE_TABLE);
    }
  }
}
