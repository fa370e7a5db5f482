/*
 * Hands out SqlCache instances that all share one injected CacheStore and ObjectMapper. getCache
 * builds a new wrapper on each call and keeps no registry, so caches are told apart only by the
 * name passed to the store.
 */
package com.telralix.nexus.distributed.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.cache.expiry.Duration;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.cache.CacheManager;
import org.sonatype.nexus.cache.NexusCache;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Cache manager which creates {@link SqlCache} instances.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Primary
@ConditionalOnProperty(name = "nexus.datastore.sql.cache.enabled", havingValue = "true")
public class SqlCacheManager<K, V>
    extends ComponentSupport
    implements CacheManager<K, V>
{
  private final CacheStore store;

  private final ObjectMapper mapper;

  @Inject
  public SqlCacheManager(final CacheStore store, final ObjectMapper mapper) {
    this.store = checkNotNull(store);
    this.mapper = checkNotNull(mapper);
  }

  @Override
  public NexusCache<K, V> getCache(
      final String cacheName,
      final Class<K> keyType,
      final Class<V> valueType,
      final Duration expiryAfter)
  {
    log.debug("Creating the {} cache with expiry duration: {}", cacheName, expiryAfter);

    // Two calls with the same name yield separate objects over the same stored entries, and each
    // uses its own expiry for writes.
    return new SqlCache<>(store, cacheName, expiryAfter, mapper, keyType, valueType);
  }

  /**
   * Clears every entry stored under the name, as SqlCache.removeAll does, while SqlCache objects
   * already handed out stay usable.
   */
  public void destroyCache(final String cacheName) {
    store.removeAll(cacheName);
  }
}
