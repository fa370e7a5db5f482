// Stand-in for the host's upgrade failed event: a migration failed, the schema stays at the given version.
package org.sonatype.nexus.common.upgrade.events;

public class UpgradeFailedEvent
    extends UpgradeEventSupport
{
  private String errorMessage;

  public UpgradeFailedEvent() {
  }

  public UpgradeFailedEvent(final String schemaVersion, final String errorMessage) {
    super(schemaVersion);
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(final String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
