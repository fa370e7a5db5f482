// Stand-in for the host's auth ticket service: gives and redeems a ticket of the current user through the primary auth ticket cache.
package org.sonatype.nexus.common.wonderland;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.wonderland.AuthTicketCache;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class AuthTicketService
    extends ComponentSupport
{
  private final Provider<AuthTicketCache> authTicketCache;

  @Inject
  public AuthTicketService(final Provider<AuthTicketCache> authTicketCache) {
    this.authTicketCache = checkNotNull(authTicketCache);
  }

  /**
   * A new ticket for the user of the current subject, in the first realm that user was authenticated by.
   */
  public String createTicket() {
    Subject subject = SecurityUtils.getSubject();
    String ticket = UUID.randomUUID().toString();
    authTicketCache.get().add(subject.getPrincipal().toString(), ticket,
        subject.getPrincipals().getRealmNames().iterator().next());
    return ticket;
  }

  /**
   * A ticket is good once, for the user of the current subject and a realm that user was
   * authenticated by (the ticket was added with the cache's add(user, token, realmName)).
   */
  public boolean redeemTicket(final String ticket) {
    Subject subject = SecurityUtils.getSubject();
    Object user = subject.getPrincipal();
    if (ticket == null || user == null) {
      return false;
    }
    AuthTicketCache cache = authTicketCache.get();
    for (String realmName : subject.getPrincipals().getRealmNames()) {
      if (cache.remove(user.toString(), ticket, realmName)) {
        return true;
      }
    }
    log.debug("Ticket not redeemed for user {}", user);
    return false;
  }
}
