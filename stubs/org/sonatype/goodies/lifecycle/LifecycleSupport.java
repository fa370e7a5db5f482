// Stand-in for the host's lifecycle base class: start() and stop() run doStart() and doStop() once each.
package org.sonatype.goodies.lifecycle;

import org.sonatype.goodies.common.ComponentSupport;

public class LifecycleSupport
    extends ComponentSupport
{
  private volatile boolean started;

  public synchronized void start() throws Exception {
    if (!started) {
      doStart();
      started = true;
    }
  }

  public synchronized void stop() throws Exception {
    if (started) {
      started = false;
      doStop();
    }
  }

  public boolean isStarted() {
    return started;
  }

  protected void doStart() throws Exception {
    // nothing by default
  }

  protected void doStop() throws Exception {
    // nothing by default
  }
}
