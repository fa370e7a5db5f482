// Stand-in for the host's marker of tasks that may be cancelled.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
