// Stand-in for the host's failure of a read when the database can't be read.
package org.sonatype.nexus.common.app;

public class NotReadableException
    extends RuntimeException
{
  public NotReadableException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
