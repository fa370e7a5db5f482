/*
 * Builds the per-user key under which the zero-downtime marketing modal's closed flag is stored,
 * used by UpgradeModalResource for writes and by UpgradeModalStateContributor for reads. Its
 * edition condition names both pro and cloud, and it also requires nexus.zero.downtime.enabled to
 * be true.
 */
package com.telralix.nexus.distributed.internal.upgrade.ui;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(
    name = "nexus.zero.downtime.enabled",
    havingValue = "true")
public class ZeroDownTimeUpgradeModalKey
{
  private final SecuritySystem securitySystem;
  
  private final SecurityHelper securityHelper;
  
  @Inject
  public ZeroDownTimeUpgradeModalKey(final SecuritySystem securitySystem, final SecurityHelper securityHelper) {
    this.securitySystem = securitySystem;
    this.securityHelper = securityHelper;
  }
  
  /**
   * The key joins the user's source and id: source s1 and id u1 give
   * zeroDowntimeMarketingModal.s1.u1.closed, so users with the same id from different sources get
   * separate flags. A null user or an anonymous subject gives an empty string, and a
   * UserNotFoundException gives null.
   */
  protected String getZeroDowntimeMarketingModalKey() {
    try {
      User user = securitySystem.currentUser();
      return (user == null || AnonymousHelper.isAnonymous(securityHelper.subject())) ? ""
          : "zeroDowntimeMarketingModal." + user.getSource() + "." + user.getUserId() + ".closed";
    }
    catch (UserNotFoundException e) {
      return null;
    }
  }
}
