/*
 * MyBatis access to the search table, with one query asking whether a repository has entries.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Reads the search table.
 */
public interface SearchDAO
    extends DataAccess
{
  boolean hasRepositoryEntries(@Param("repositoryName") String repositoryName);
}
