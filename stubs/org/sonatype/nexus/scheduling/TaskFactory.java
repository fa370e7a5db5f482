// Stand-in for the host's task factory: makes the task for a configuration's type id.
package org.sonatype.nexus.scheduling;

public interface TaskFactory
{
  TaskSupport create(TaskConfiguration configuration);
}
