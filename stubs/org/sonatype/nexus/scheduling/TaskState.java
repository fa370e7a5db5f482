// Stand-in for the host's task states: what a task is doing, and how its last run ended.
package org.sonatype.nexus.scheduling;

public enum TaskState
{
  WAITING, RUNNING, OK, FAILED
}
