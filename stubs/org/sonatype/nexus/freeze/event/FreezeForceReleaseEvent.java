// Stand-in for the host's event posted when read-only mode is released.
package org.sonatype.nexus.freeze.event;

public class FreezeForceReleaseEvent
{
}
