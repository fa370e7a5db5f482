// Stand-in for the host's user id helper: the id of the current Shiro subject.
package org.sonatype.nexus.security;

import org.apache.shiro.SecurityUtils;

public final class UserIdHelper
{
  public static final String UNKNOWN = "*UNKNOWN";

  private UserIdHelper() {
  }

  public static String get() {
    Object principal = SecurityUtils.getSubject().getPrincipal();
    return principal == null ? UNKNOWN : principal.toString();
  }
}
