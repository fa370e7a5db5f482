package com.telralix.nexus.distributed.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;

/**
 * User/security component for the Zero Downtime Upgrade
 */
@Named
@Singleton
public class ZeroDownTimeUpgradeModalKey {

  private final SecuritySystem securitySystem;

  private final SecurityHelper securityHelper;

  @Inject
  public ZeroDownTimeUpgradeModalKey(SecuritySystem securitySystem, SecurityHelper securityHelper) {
    this.securitySystem = securitySystem;
    this.securityHelper = securityHelper;
  }

  /**
   * Retrieves a key for the zero-downtime marketing modal.
   * Warning returns an empty response for anonymous users as they are not able to set user properties.
   *
   * @return String key for zero-downtime modal preference
   */
  protected String getZeroDowntimeMarketingModalKey() {
    try {
      User user = securitySystem.currentUser();
      // Anonymous users and a missing user get an empty key. This is distinct from the null
      // returned when the current user cannot be found.
      if (user == null || AnonymousHelper.isAnonymous(securityHelper.subject())) {
        return "";
      }
      else {
        // For example, source "src" and user id "u1" give
        // "zeroDowntimeMarketingModal.src.u1.closed".
        return new StringBuilder("zeroDowntimeMarketingModal.").append(user.getSource())
            .append(".")
            .append(user.getUserId())
            .append(".closed")
            .toString();
      }
    }
    catch (UserNotFoundException e) {
      // not found
      return null;
    }
  }
}
