// Stand-in for the host's cooperation key: the scope and action, plain and hashed.
package org.sonatype.nexus.common.cooperation2;

import com.google.common.hash.Hashing;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CooperationKey
{
  private final String key;

  public CooperationKey(final String scope, final String action) {
    this.key = scope + ":" + action;
  }

  public String getKey() {
    return key;
  }

  public String getHashedKey() {
    return Hashing.sha256().hashString(key, UTF_8).toString();
  }
}
