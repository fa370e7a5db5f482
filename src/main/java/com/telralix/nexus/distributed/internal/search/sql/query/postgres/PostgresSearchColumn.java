package com.telralix.nexus.distributed.internal.search.sql.query.postgres;

import java.util.Optional;

/**
 * Component search column representing component and asset attributes.
 */
class PostgresSearchColumn
{
  private final Optional<String> columnName;

  private final Optional<String> sortColumnName;

  /**
   * Initialize using the same name for querying and sorting
   */
  PostgresSearchColumn(final String columnName) {
    this(columnName, columnName);
  }

  /**
   * Initialize with an exact column name and an optional sort column name
   */
  PostgresSearchColumn(final String columnName, final String sortColumnName) {
    // Optional.of rejects a null column name, so both public constructors always leave exact
    // querying available.
    this.columnName = Optional.of(columnName);
    // A null sort name becomes empty, meaning the column cannot be used in ORDER BY.
    this.sortColumnName = Optional.ofNullable(sortColumnName);
  }

  /**
   * Only this constructor can leave the exact name empty.
   */
  protected
  PostgresSearchColumn(final Optional<String> columnName, final Optional<String> sortColumnName)
  {
    this.columnName = columnName;
    this.sortColumnName = sortColumnName;
  }

  /**
   * @return exact column name. If no exact column is specified the full text column name is used.
   */
  String getExactColumnName() {
    // With no exact name this falls to getFullTextColumn, which throws here unless overridden.
    return columnName.orElseGet(this::getFullTextColumn);
  }

  String getFullTextColumn() {
    throw new UnsupportedOperationException(columnName + " does not support full text");
  }

  /**
   * @return The column name for use in ORDER BY
   */
  Optional<String> getSortColumnName() {
    return sortColumnName;
  }

  /**
   * @return true if the exact column can be queried
   */
  boolean supportsExact() {
    return columnName.isPresent();
  }

  /**
   * @return true if the fulltext column can be queried
   */
  boolean supportsFulltext() {
    return false;
  }
}
