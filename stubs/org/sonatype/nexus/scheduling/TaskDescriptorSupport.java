// Stand-in for the host's task descriptor: names a task type by id and the task class that does it.
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class TaskDescriptorSupport
{
  private final String id;

  private final Class<?> type;

  private final String name;

  /**
   * visible, exposed and formFields only matter to the host's UI, which this stand-in has not.
   */
  public TaskDescriptorSupport(
      final String id,
      final Class<?> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField... formFields)
  {
    this.id = checkNotNull(id);
    this.type = checkNotNull(type);
    this.name = checkNotNull(name);
    checkArgument(TaskSupport.class.isAssignableFrom(type), "Not a task: %s", type);
  }

  public String getId() {
    return id;
  }

  public Class<?> getType() {
    return type;
  }

  public String getName() {
    return name;
  }
}
