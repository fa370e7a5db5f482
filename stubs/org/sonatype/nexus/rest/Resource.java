// Stand-in for the host's REST marker: the node serves every bean of this type.
package org.sonatype.nexus.rest;

public interface Resource
{
}
