// Stand-in for the host's unchecked data access error.
package org.sonatype.nexus.datastore.api;

public class DataAccessException
    extends RuntimeException
{
  public DataAccessException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
