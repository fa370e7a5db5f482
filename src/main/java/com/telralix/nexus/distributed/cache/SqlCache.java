/*
 * Stores and fetches cache entries through a CacheStore that is addressed by cache name and byte
 * arrays. Each call serializes the key to JSON bytes with the shared ObjectMapper, and put does
 * the same with the value. The bytes are boxed into Byte[] for the store, and reads unbox and
 * deserialize them back to the declared value type. Expiry is fixed per instance and goes with
 * every write. Serialization failures are logged and swallowed, so callers get an empty result or
 * a silent no-op rather than an exception.
 */
package com.telralix.nexus.distributed.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.distributed.internal.sqlcache.store.CacheStore;

import java.io.IOException;
import java.util.Optional;

import javax.cache.expiry.Duration;
import javax.validation.constraints.NotNull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.cache.NexusCache;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang.ArrayUtils.toObject;
import static org.apache.commons.lang.ArrayUtils.toPrimitive;

/**
 * Sql Cache implementation which uses underlying sql database as cache storage.
 */
public class SqlCache<K, V>
    extends ComponentSupport
    implements NexusCache<K, V>
{

  private final CacheStore cacheStore;

  private final String cacheName;

  private final Duration expiryAfter;

  private final ObjectMapper mapper;

  private final Class<K> keyType;

  private final Class<V> valueType;

  public SqlCache(
      final CacheStore cacheStore,
      final String cacheName,
      final Duration expiryAfter,
      final ObjectMapper mapper,
      final Class<K> keyType,
      final Class<V> valueType)
  {
    this.cacheStore = checkNotNull(cacheStore);
    this.cacheName = checkNotNull(cacheName);
    this.expiryAfter = checkNotNull(expiryAfter);
    this.mapper = checkNotNull(mapper);
    this.keyType = checkNotNull(keyType);
    this.valueType = checkNotNull(valueType);
  }

  @Override
  public Optional<V> get(final @NotNull K key) {
    try {
      log.trace("Trying to access cache '{}'", cacheName);

      // The store only ever sees the JSON bytes of the key, so two keys with the same JSON form
      // address the same entry.
      Byte[] keyBytes = toObject(mapper.writerFor(keyType).writeValueAsBytes(key));

      Optional<Byte[]> valueBytes = cacheStore.get(cacheName, keyBytes);
      if (valueBytes.isPresent()) {
        log.trace(
            "The cached value was found using the supplied key. \nKey - {}\nValue - {}",
            keyBytes,
            valueBytes);

        // A stored JSON null deserializes to null, which ofNullable turns into an empty result
        // rather than a present null.
        return ofNullable(mapper.readerFor(valueType).readValue(toPrimitive(valueBytes.get())));
      }
      else {
        log.trace("The cached value wasn't found using the supplied key. \nKey - {}", keyBytes);

        return empty();
      }
    }
    catch (IOException e) {
      // Failures while encoding the key and while decoding the stored value both land here, so a
      // stored value that no longer maps to valueType reads as a miss.
      logError("An error occurred during pulling cache item.", e);

      return empty();
    }
  }

  @Override
  public void put(final @NotNull K key, final @NotNull V value) {
    try {
      Byte[] keyBytes = toObject(mapper.writerFor(keyType).writeValueAsBytes(key));
      Byte[] valueBytes = toObject(mapper.writerFor(valueType).writeValueAsBytes(value));

      // Every put passes the same expiryAfter that was chosen at construction.
      cacheStore.set(cacheName, keyBytes, valueBytes, expiryAfter);
    }
    catch (JsonProcessingException e) {
      logError("An error occurred during pushing cache item.", e);
    }
  }

  @Override
  public void remove(final @NotNull K key) {
    try {
      Byte[] keyBytes = toObject(mapper.writerFor(keyType).writeValueAsBytes(key));

      cacheStore.remove(cacheName, keyBytes);
    }
    catch (JsonProcessingException e) {
      logError("An error occurred during deleting cache item.", e);
    }
  }

  public void removeAll() {
    cacheStore.removeAll(cacheName);
  }

  /**
   * Writes the full stack trace only when debug logging is on, and otherwise only the exception
   * message, which keeps each error log to one line.
   */
  private void logError(final String message, final IOException e) {
    if (log.isDebugEnabled()) {
      log.error(message, e);
    }
    else {
      log.error("{}. Cause: {}", message, e.getMessage());
    }
  }
}
