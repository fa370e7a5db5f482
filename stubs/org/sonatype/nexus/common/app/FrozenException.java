// Stand-in for the host's failure of a write while the node is read-only.
package org.sonatype.nexus.common.app;

public class FrozenException
    extends RuntimeException
{
  public FrozenException(final String message) {
    super(message);
  }
}
