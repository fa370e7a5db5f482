// Stand-in for the host's freeze request: who asked for read-only mode, when and why.
package org.sonatype.nexus.common.app;

import java.util.Optional;

import org.joda.time.DateTime;

public class FreezeRequest
{
  private final String token;

  private final String reason;

  private final DateTime frozenAt;

  private final String frozenBy;

  private final String frozenByIp;

  public FreezeRequest(
      final String token,
      final String reason,
      final DateTime frozenAt,
      final String frozenBy,
      final String frozenByIp)
  {
    this.token = token;
    this.reason = reason;
    this.frozenAt = frozenAt;
    this.frozenBy = frozenBy;
    this.frozenByIp = frozenByIp;
  }

  public Optional<String> token() {
    return Optional.ofNullable(token);
  }

  public String reason() {
    return reason;
  }

  public DateTime frozenAt() {
    return frozenAt;
  }

  public Optional<String> frozenBy() {
    return Optional.ofNullable(frozenBy);
  }

  public Optional<String> frozenByIp() {
    return Optional.ofNullable(frozenByIp);
  }
}
