// Stand-in for the host's cooperation failure.
package org.sonatype.nexus.common.cooperation2;

public class CooperationException
    extends RuntimeException
{
  public CooperationException(final String message) {
    super(message);
  }
}
