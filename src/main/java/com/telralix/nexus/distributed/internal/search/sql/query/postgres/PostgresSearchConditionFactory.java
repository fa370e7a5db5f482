/*
 * Turns a search expression group into SQL conditions: component filters become the main condition
 * and asset filters become the join condition. Each side is built by its own fulltext builder over
 * the injected search database, and the two results are returned together as one group.
 */
package com.telralix.nexus.distributed.internal.search.sql.query.postgres;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.search.sql.query.SearchConditionFactory;
import com.telralix.nexus.distributed.internal.search.sql.query.SqlSearchQueryCondition;
import com.telralix.nexus.distributed.internal.search.sql.query.SqlSearchQueryConditionGroup;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.search.sql.ExpressionGroup;
import org.sonatype.nexus.repository.search.sql.query.syntax.Expression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is registered only for the pro or cloud edition, and only when the clustered datastore
 * property is "true".
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class PostgresSearchConditionFactory
    implements SearchConditionFactory
{
  private final PostgresSearchDB db;

  @Inject
  public PostgresSearchConditionFactory(final PostgresSearchDB db) {
    // Fails at construction if no database is supplied, rather than later during a build.
    this.db = Preconditions.checkNotNull(db);
  }

  @Override
  public SqlSearchQueryConditionGroup build(final ExpressionGroup expressionGroup) {
    Expression componentFilters = expressionGroup.getComponentFilters();
    SqlSearchQueryCondition queryCondition = null;
    if (componentFilters != null) {
      // A new builder is made on every call, so builders share no state between searches.
      PostgresFulltextSearchConditionBuilder componentFilterBuilder = new PostgresFulltextSearchConditionBuilder(db);
      queryCondition = componentFilterBuilder.build(componentFilters);
    }

    Expression assetFilters = expressionGroup.getAssetFilters();
    SqlSearchQueryCondition queryJoinCondition = null;
    if (assetFilters != null) {
      // Asset filters use the ASSET_FILTER condition type, while component filters use the
      // builder's default type.
      PostgresFulltextSearchConditionBuilder assetFilterBuilder = new PostgresFulltextSearchConditionBuilder(db,
          PostgresSearchConditionBuilder.ConditionType.ASSET_FILTER);
      queryJoinCondition = assetFilterBuilder.build(assetFilters);
    }

    // A side stays null when its filters are absent, so a group with neither filter yields two
    // null conditions.
    return new SqlSearchQueryConditionGroup(queryCondition, queryJoinCondition);
  }
}
