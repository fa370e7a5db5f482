/*
 * Answers whether a repository's search index must be rebuilt, and records when rebuilding has
 * finished. Group repositories always answer false. For other repositories, a Boolean
 * "search_index_outdated" attribute on the content facet takes precedence, and the search store is
 * asked only when that attribute is absent or not a Boolean. doneReindexing sets the attribute to
 * false, so later checks never reach the store.
 */
package com.telralix.nexus.distributed.internal.search.sql.index;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.search.sql.store.SearchStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.search.index.SearchUpdateService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Primary
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SqlSearchUpdateService
    implements SearchUpdateService
{
  private final SearchStore searchTableStore;

  @Inject
  public SqlSearchUpdateService(final SearchStore searchTableStore) {
    this.searchTableStore = Preconditions.checkNotNull(searchTableStore);
  }

  @Override
  public boolean needsReindex(final Repository repository) {
    if ("group".equals(repository.getType().getValue())) {
      return false;
    }
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    Object indexOutdated = contentFacet.attributes().get("search_index_outdated");
    // A value that is not a Boolean, such as the string "true", is ignored, and the search store
    // decides instead.
    if (indexOutdated instanceof Boolean) {
      return (boolean) indexOutdated;
    }

    return this.searchTableStore.repositoryNeedsReindex(repository.getName());
  }

  @Override
  public void doneReindexing(final Repository repository) {
    ContentFacet contentFacet = repository.facet(ContentFacet.class);
    // Marked up to date, so needsReindex is false even where the search store holds no entry.
    contentFacet.withAttribute("search_index_outdated", false);
  }
}
