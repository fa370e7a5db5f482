// Stand-in for the host's task base class: a task made for one configuration and run once.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskSupport
    extends ComponentSupport
    implements Callable<Object>
{
  private TaskConfiguration configuration;

  public void configure(final TaskConfiguration configuration) {
    this.configuration = checkNotNull(configuration);
  }

  public String getName() {
    return configuration.getName();
  }

  public abstract String getMessage();

  @Override
  public Object call() throws Exception {
    return execute();
  }

  protected abstract Object execute() throws Exception;
}
