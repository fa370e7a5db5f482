// Stand-in for the host's auth ticket cache: tickets given to a user of a realm, each redeemable once.
package org.sonatype.nexus.wonderland;

public interface AuthTicketCache
{
  void add(String user, String token, String realmName);

  /**
   * @return true if the ticket was there (and is now gone)
   */
  boolean remove(String user, String token, String realmName);
}
