// Stand-in for the host's cache manager.
package org.sonatype.nexus.cache;

import javax.cache.expiry.Duration;

public interface CacheManager<K, V>
{
  NexusCache<K, V> getCache(String cacheName, Class<K> keyType, Class<V> valueType, Duration expiryAfter);
}
