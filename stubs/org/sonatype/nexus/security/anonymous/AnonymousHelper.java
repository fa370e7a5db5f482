// Stand-in for the host's anonymous helper: tells whether a Shiro subject is the anonymous one.
package org.sonatype.nexus.security.anonymous;

import org.apache.shiro.subject.Subject;

public final class AnonymousHelper
{
  private AnonymousHelper() {
  }

  public static boolean isAnonymous(final Subject subject) {
    return subject == null || subject.getPrincipal() == null || !subject.isAuthenticated();
  }
}
