// Stand-in for the host's task factory bean: finds the descriptor bean of the type id and gets a task bean of its class.
package org.sonatype.nexus.scheduling;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.springframework.context.ApplicationContext;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class TaskFactoryImpl
    implements TaskFactory
{
  private final ApplicationContext context;

  @Inject
  public TaskFactoryImpl(final ApplicationContext context) {
    this.context = checkNotNull(context);
  }

  @Override
  public TaskSupport create(final TaskConfiguration configuration) {
    TaskDescriptorSupport descriptor = context.getBeansOfType(TaskDescriptorSupport.class).values().stream()
        .filter(d -> d.getId().equals(configuration.getTypeId()))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown task type: " + configuration.getTypeId()));
    // Task beans are prototypes, so each run gets a new task.
    TaskSupport task = (TaskSupport) context.getBean(descriptor.getType());
    task.configure(configuration);
    return task;
  }
}
