// Stand-in for the host's upgrade event base: an event about the database schema upgrade, sent to other nodes.
package org.sonatype.nexus.common.upgrade.events;

import org.sonatype.nexus.common.event.EventWithSource;

public class UpgradeEventSupport
    extends EventWithSource
{
  private String schemaVersion;

  public UpgradeEventSupport() {
  }

  public UpgradeEventSupport(final String schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  public String getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(final String schemaVersion) {
    this.schemaVersion = schemaVersion;
  }
}
