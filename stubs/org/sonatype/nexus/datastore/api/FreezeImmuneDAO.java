// Stand-in for the host's marker of DAOs that stay writable while the node is frozen.
package org.sonatype.nexus.datastore.api;

public interface FreezeImmuneDAO
{
}
