/*
 * Adds a database id to FreezeRequest, which stays null until a row is inserted. convert returns a
 * FreezeRequestData unchanged. It copies any other request into a new one with a null id, turning
 * empty optionals into nulls.
 */
package com.telralix.nexus.distributed.internal.freeze;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.app.FreezeRequest;

/**
 * Database representation of single {@link FreezeRequest}
 *
 * @see FreezeRequest
 * @see FreezeRequestJdbcStore
 */
public class FreezeRequestData
    extends FreezeRequest
{
  private Integer id;

  public FreezeRequestData(final Integer id, final String token, final String reason,
      final DateTime frozenAt, final String frozenBy, final String frozenByIp) {
    super(token, reason, frozenAt, frozenBy, frozenByIp);
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  /**
   * Takes a primitive int, so it cannot reset the id back to null.
   */
  public void setId(final int id) {
    this.id = id;
  }

  static FreezeRequestData convert(FreezeRequest request) {
    if (request instanceof FreezeRequestData) {
      return (FreezeRequestData) request;
    }

    return new FreezeRequestData(
        null,
        request.token().orElse(null),
        request.reason(),
        request.frozenAt(),
        request.frozenBy().orElse(null),
        request.frozenByIp().orElse(null));
  }
}
