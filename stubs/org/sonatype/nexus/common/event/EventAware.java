// Stand-in for the host's event subscriber marker: the event manager registers every bean that carries it.
package org.sonatype.nexus.common.event;

public interface EventAware
{
  /**
   * Marks subscribers that receive events on another thread.
   */
  interface Asynchronous
  {
  }
}
