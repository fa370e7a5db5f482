// Stand-in for the host's upgrade completed event: the schema was migrated to the given version.
package org.sonatype.nexus.common.upgrade.events;

public class UpgradeCompletedEvent
    extends UpgradeEventSupport
{
  public UpgradeCompletedEvent() {
  }

  public UpgradeCompletedEvent(final String schemaVersion) {
    super(schemaVersion);
  }
}
