package com.telralix.nexus.distributed.internal.wonderland;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * DAO to manage Auth tickets in the database.
 *
 * @see DistributedAuthTicketCache
 */
public interface DistributedAuthTicketCacheDAO
    extends DataAccess
{
  /**
   * Add an auth ticket to the database.
   *
   * @param user      username
   * @param token     auth token
   * @param realmName name of the realm
   */
  void add(@Param("user") String user, @Param("token") String token, @Param("realmName") String realmName);

  /**
   * Try to remove an auth ticket from the database.
   *
   * @param user           username
   * @param token          auth token
   * @param realmName      name of the realm
   * @param expireAfter    duration of an expire time window, in seconds
   * @return true if ticket removed
   */
  boolean remove(
      @Param("user") String user,
      @Param("token") String token,
      @Param("realmName") String realmName,
      @Param("secondsAgo") long expireAfter);

  /**
   * Remove all tickets older than the expiration timestamp.
   *
   * @param expireAfter    duration of an expire time window, in seconds
   * @return count of removed tickets
   */
  int removeBeforeTime(@Param("secondsAgo") long expireAfter);
}
