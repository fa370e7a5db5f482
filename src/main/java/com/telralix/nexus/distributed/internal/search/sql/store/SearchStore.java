/*
 * Answers, inside a transaction, whether a repository still needs reindexing by asking the DAO
 * whether it has any entries. The bean exists only in the pro or cloud edition, with the clustered
 * datastore enabled.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * The search table of the clustered SQL search.
 */
@Named
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SearchStore
    extends ConfigStoreSupport<SearchDAO>
{
  @Inject
  public SearchStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  /**
   * True while the search table holds no entry for the repository.
   */
  @Transactional
  public boolean repositoryNeedsReindex(final String repositoryName) {
    // The result is negated, so a repository that was never indexed, and so has no rows, reports
    // true.
    return !dao().hasRepositoryEntries(repositoryName);
  }
}
