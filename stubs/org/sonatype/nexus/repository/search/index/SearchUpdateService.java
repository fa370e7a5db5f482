// Stand-in for the host's search update service: whether a repository's search index must be rebuilt.
package org.sonatype.nexus.repository.search.index;

import org.sonatype.nexus.repository.Repository;

public interface SearchUpdateService
{
  boolean needsReindex(Repository repository);

  void doneReindexing(Repository repository);
}
