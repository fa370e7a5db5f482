// Stand-in for the host's security system: the user behind the current Shiro subject.
package org.sonatype.nexus.security;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;

@Named
@Singleton
public class SecuritySystem
{
  /**
   * @return the current user, or null when the subject has no principal
   */
  @Nullable
  public User currentUser() throws UserNotFoundException {
    Object principal = SecurityUtils.getSubject().getPrincipal();
    return principal == null ? null : new User(principal.toString(), User.DEFAULT_SOURCE);
  }
}
