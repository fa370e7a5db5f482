// Stand-in for the host's error for a serialization failure (SQLState 40001).
package org.sonatype.nexus.datastore.api;

public class SerializedAccessException
    extends DataAccessException
{
  public SerializedAccessException(final Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
