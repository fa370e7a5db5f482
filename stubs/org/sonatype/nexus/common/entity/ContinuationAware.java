// Stand-in for the host's paging marker: an entity that gives the token of the page after it.
package org.sonatype.nexus.common.entity;

public interface ContinuationAware
{
  String nextContinuationToken();
}
