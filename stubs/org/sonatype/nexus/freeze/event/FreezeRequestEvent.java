// Stand-in for the host's event posted when read-only mode is requested.
package org.sonatype.nexus.freeze.event;

public class FreezeRequestEvent
{
  private final String reason;

  public FreezeRequestEvent(final String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return reason;
  }
}
