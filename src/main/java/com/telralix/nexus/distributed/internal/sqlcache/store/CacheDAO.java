package com.telralix.nexus.distributed.internal.sqlcache.store;

import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Entries of the SQL cache, keyed by cache name and key bytes, each with its own expiry time.
 */
public interface CacheDAO
    extends DataAccess
{
  /**
   * Empty when there is no entry or it has expired.
   */
  Optional<Byte[]> get(@Param("name") String name, @Param("key") Byte[] key);

  /**
   * Inserts or replaces the entry; it expires durationInMinutes from now (0 = already expired).
   */
  void set(
      @Param("name") String name,
      @Param("key") Byte[] key,
      @Param("value") Byte[] value,
      @Param("durationInMinutes") long durationInMinutes);

  void remove(@Param("name") String name, @Param("key") Byte[] key);

  /**
   * Removes at most limit entries of the cache; returns how many went.
   */
  int removeAll(@Param("name") String name, @Param("limit") int limit);

  /**
   * Removes at most limit expired entries; returns how many went.
   */
  int removeStale(@Param("limit") int limit);
}
