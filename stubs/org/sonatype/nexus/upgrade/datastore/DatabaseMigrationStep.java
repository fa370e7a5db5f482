// Stand-in for the host's database migration step: a versioned change of the schema.
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.util.Optional;

public interface DatabaseMigrationStep
{
  /**
   * The schema version this step brings the database to, in Flyway's version form (e.g. "2.1").
   */
  Optional<String> version();

  void migrate(Connection connection) throws Exception;
}
