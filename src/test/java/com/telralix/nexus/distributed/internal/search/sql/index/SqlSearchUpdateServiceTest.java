/*
 * Checks needsReindex and doneReindexing on a single node using repositories built in memory, each
 * with a search_index_outdated attribute. The one row inserted into search_components during setup
 * belongs to a repository named "indexed", which is what lets the table-based cases return
 * different answers for "indexed" and "empty".
 */
package com.telralix.nexus.distributed.internal.search.sql.index;


import com.telralix.nexus.distributed.ClusterSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.host.Node;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.search.index.SearchUpdateService;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search reindex check: the repository's type, then its outdated flag, then the search table.
 */
class SqlSearchUpdateServiceTest
{
  private static Node node;

  private static SearchUpdateService service;

  @BeforeAll
  static void startNode() throws Exception {
    ClusterSupport.resetDatabase();
    node = ClusterSupport.startNode(ClusterSupport.settings());
    service = node.context().getBean(SearchUpdateService.class);
    // The only search row, for a repository named "indexed"; "empty" has none.
    ClusterSupport.sql("INSERT INTO search_components VALUES (1, 1, 'raw', 'indexed')");
  }

  @AfterAll
  static void stopNode() {
    node.close();
  }

  @Test
  void doneReindexingMarksEvenAnEmptyRepositoryIndexed() {
    Repository repository = repository("empty", "hosted", true);
    // Flag true means a reindex is needed even though no search rows exist.
    assertTrue(service.needsReindex(repository));
    // Marks the repository indexed even though no search rows exist for it.
    service.doneReindexing(repository);
    assertFalse(service.needsReindex(repository));
  }

  @Test
  void groupNeverNeedsReindexAndOnlyABooleanFlagOverridesTheSearchTable() {
    // A group is never reindexed, even with the flag set to true.
    assertFalse(service.needsReindex(repository("empty", "group", true)));
    // A Boolean false decides on its own.
    assertFalse(service.needsReindex(repository("empty", "hosted", false)));
    // A String "false" is not a Boolean, so the table decides, and "empty" has no rows there.
    assertTrue(service.needsReindex(repository("empty", "hosted", "false")));
    // String "true" is ignored as well; the row for "indexed" makes the answer false.
    assertFalse(service.needsReindex(repository("indexed", "hosted", "true")));
  }

  private static Repository repository(final String name, final String type, final Object outdated) {
    ContentFacet facet = new ContentFacet();
    // The value is an Object so tests can pass either Boolean or String flags.
    facet.attributes().put("search_index_outdated", outdated);
    return new Repository(name, new Type(type), facet);
  }
}
