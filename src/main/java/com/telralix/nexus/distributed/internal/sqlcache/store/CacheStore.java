/*
 * Keeps entries of named caches, keyed by byte arrays, through a DAO, with expiry passed on in
 * whole minutes. Single-entry get, set and remove are each transactional. Bulk removal, of stale
 * entries or of every entry in one cache, calls a transactional page method that deletes at most
 * deleteBatchSize rows, and repeats it until a page removes nothing.
 */
package com.telralix.nexus.distributed.internal.sqlcache.store;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import javax.cache.expiry.Duration;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Qualifier("mybatis")
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.sql.cache.enabled", havingValue = "true")
public class CacheStore
    extends ConfigStoreSupport<CacheDAO>
{
  private final int deleteBatchSize;

  @Inject
  protected CacheStore(
      final DataSessionSupplier sessionSupplier,
      @Value("${nexus.content.deleteBatchSize:1000}") final int deleteBatchSize)
  {
    super(sessionSupplier);
    // Rejects zero or negative sizes with IllegalStateException; the size is 1000 when the
    // property is unset.
    Preconditions.checkState(deleteBatchSize > 0, "Batch size should be positive");
    this.deleteBatchSize = deleteBatchSize;
  }

  @Transactional
  public Optional<Byte[]> get(final String name, final Byte[] key) {
    return dao().get(name, key);
  }

  @Transactional
  public void set(final String name, final Byte[] key, final Byte[] value, final Duration duration) {
    // TimeUnit.toMinutes truncates, so 90 seconds is stored as 1 minute and 30 seconds as 0.
    final long durationInMinutes = duration.getTimeUnit().toMinutes(duration.getDurationAmount());

    dao().set(name, key, value, durationInMinutes);
  }

  @Transactional
  public void remove(final String name, final Byte[] key) {
    dao().remove(name, key);
  }

  public void removeStale() {
    int removedCount;

    // Stops at the first page that removes nothing: 2500 stale rows with a size of 1000 take pages
    // of 1000, 1000 and 500, then a final 0.
    do {
      removedCount = removeStalePage();
    } while (removedCount > 0);
  }

  public void removeAll(final String name) {
    int removedCount;

    // Same paging as removeStale, limited to entries of the named cache.
    do {
      removedCount = removeAllPage(name);
    } while (removedCount > 0);
  }

  @Transactional
  protected int removeAllPage(final String name) {
    return dao().removeAll(name, deleteBatchSize);
  }

  @Transactional
  protected int removeStalePage() {
    return dao().removeStale(deleteBatchSize);
  }
}
