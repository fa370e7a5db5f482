// Stand-in for the host's error for a unique key violation (SQLState 23505).
package org.sonatype.nexus.datastore.api;

public class DuplicateKeyException
    extends DataAccessException
{
  public DuplicateKeyException(final Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
