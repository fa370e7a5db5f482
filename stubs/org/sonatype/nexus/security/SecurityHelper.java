// Stand-in for the host's security helper: the current Shiro subject and its permissions.
package org.sonatype.nexus.security;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Named
@Singleton
public class SecurityHelper
{
  public Subject subject() {
    return SecurityUtils.getSubject();
  }

  /**
   * Whether the current subject holds every permission.
   */
  public boolean isAllPermitted() {
    return subject().isPermitted("nexus:*");
  }
}
