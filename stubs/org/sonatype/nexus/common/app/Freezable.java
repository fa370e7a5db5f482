// Stand-in for the host's freezable: a part of the node that can be made read-only and writable again.
package org.sonatype.nexus.common.app;

public interface Freezable
{
  void freeze();

  void unfreeze();
}
