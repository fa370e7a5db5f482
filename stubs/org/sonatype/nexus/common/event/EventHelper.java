// Stand-in for the host's event helper: tells whether the current thread posts events replicated from another node.
package org.sonatype.nexus.common.event;

public final class EventHelper
{
  private static final ThreadLocal<Boolean> replicating = ThreadLocal.withInitial(() -> false);

  private EventHelper() {
  }

  public static boolean isReplicating() {
    return replicating.get();
  }

  public static void asReplicating(final Runnable action) {
    boolean previous = replicating.get();
    replicating.set(true);
    try {
      action.run();
    }
    finally {
      replicating.set(previous);
    }
  }
}
