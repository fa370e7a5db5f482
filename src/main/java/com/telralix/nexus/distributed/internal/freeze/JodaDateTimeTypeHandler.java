/*
 * Converts between Joda DateTime values and JDBC timestamps for MyBatis. Writes go through
 * setNonNullParameter, and the three getNullableResult variants share one null-aware conversion.
 */
package com.telralix.nexus.distributed.internal.freeze;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.joda.time.DateTime;

/**
 * Maps a timestamp column to a Joda {@link DateTime} (used by the FreezeRequestDAO mapper).
 */
public class JodaDateTimeTypeHandler
    extends BaseTypeHandler<DateTime>
{
  @Override
  public void setNonNullParameter(
      final PreparedStatement ps,
      final int i,
      final DateTime parameter,
      final JdbcType jdbcType) throws SQLException
  {
    // Only the instant, as epoch milliseconds, reaches the database; the DateTime's zone is not
    // stored.
    ps.setTimestamp(i, new Timestamp(parameter.getMillis()));
  }

  @Override
  public DateTime getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return toDateTime(rs.getTimestamp(columnName));
  }

  @Override
  public DateTime getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return toDateTime(rs.getTimestamp(columnIndex));
  }

  @Override
  public DateTime getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return toDateTime(cs.getTimestamp(columnIndex));
  }

  private static DateTime toDateTime(final Timestamp timestamp) {
    // A SQL NULL reads as a null DateTime. Any other value is rebuilt from its epoch millis in the
    // JVM's default zone.
    return timestamp == null ? null : new DateTime(timestamp.getTime());
  }
}
