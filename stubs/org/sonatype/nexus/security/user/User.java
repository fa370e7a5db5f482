// Stand-in for the host's user: a user id and the realm source it comes from.
package org.sonatype.nexus.security.user;

import static com.google.common.base.Preconditions.checkNotNull;

public class User
{
  public static final String DEFAULT_SOURCE = "default";

  private final String userId;

  private final String source;

  public User(final String userId, final String source) {
    this.userId = checkNotNull(userId);
    this.source = checkNotNull(source);
  }

  public String getUserId() {
    return userId;
  }

  public String getSource() {
    return source;
  }
}
