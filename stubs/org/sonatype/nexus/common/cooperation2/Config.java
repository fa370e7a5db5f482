// Stand-in for the host's cooperation configuration: what a factory builder hands to each cooperation it builds.
package org.sonatype.nexus.common.cooperation2;

public class Config
{
  private final boolean performWorkOnFail;

  public Config(final boolean performWorkOnFail) {
    this.performWorkOnFail = performWorkOnFail;
  }

  /**
   * Whether a cooperation that gives up (retries used up, timeout passed) does the work itself instead of failing.
   */
  public boolean performWorkOnFail() {
    return performWorkOnFail;
  }
}
