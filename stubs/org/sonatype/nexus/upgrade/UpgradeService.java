// Stand-in for the host's upgrade service: starts and reports a database schema upgrade.
package org.sonatype.nexus.upgrade;

public interface UpgradeService
{
  void initiate(String user) throws Exception;

  boolean requiresMigration();

  boolean isInProgress();

  boolean clearResult(boolean forceClear);
}
