/*
 * Keeps auth tickets in the shared database instead of in memory, and replaces the default cache
 * when clustering is enabled. Tokens are SHA-256 hashed before reaching the store, so only the hex
 * digest is stored and matched. A ticket is added per user, token and realm, then removed by the
 * same triple within the configured expiry window. An hourly job, started in doStart and released
 * in doStop, purges entries older than that window.
 */
package com.telralix.nexus.distributed.internal.wonderland;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.wonderland.AuthTicketCache;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Distributed implementation of {@link AuthTicketCache} that uses database to store tickets. Overrides the default
 * implementation.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Primary
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class DistributedAuthTicketCache
    extends StateGuardLifecycleSupport
    implements AuthTicketCache
{
  /**
   * Both add and remove use this one function, so a token hashes to the same stored value on any
   * node.
   */
  private static final HashFunction hash = Hashing.sha256();

  /**
   * The property defaults to 20 seconds. The same window governs single removals and the hourly
   * purge.
   */
  private final Duration expireAfter;

  private final DistributedAuthTicketCacheStore store;

  private final PeriodicJobService cleanUpPeriodicService;

  /**
   * Constructor.
   *
   * @param expireAfter          tickets expired after this amount of time
   * @param store                store to delegate CRUD DB operations
   * @param periodicJobService   periodic cleanup of expired tickets
   */
  @Inject
  public DistributedAuthTicketCache(
      @Value("${wonderland.authTicketCache.expireAfter:20s}")
      final Duration expireAfter,
      final DistributedAuthTicketCacheStore store,
      final PeriodicJobService periodicJobService)
  {
    this.expireAfter = checkNotNull(expireAfter);
    this.store = checkNotNull(store);
    this.cleanUpPeriodicService = checkNotNull(periodicJobService);

    log.debug("Expire after: {}", expireAfter);
  }

  @Override
  protected void doStart() throws Exception {
    cleanUpPeriodicService.startUsing();
    // This runs only after startUsing has been called. It runs the no-argument remove every hour.
    cleanUpPeriodicService.schedule(this::remove, Duration.ofHours(1));
  }

  @Override
  protected void doStop() throws Exception {
    cleanUpPeriodicService.stopUsing();
  }

  @Override
  public void add(final String user, final String token, final String realmName) {
    store.add(user, hash(token), realmName);
  }

  @Override
  public boolean remove(final String user, final String token, final String realmName) {
    // The token is hashed again here, so it matches only if the raw token equals the one given to
    // add.
    return store.remove(user, hash(token), realmName, expireAfter);
  }

  /**
   * Called only by the periodic job. It deletes every ticket that has fallen outside the expiry
   * window and logs how many were removed.
   */
  private void remove() {
    int removedCount = store.removeBeforeTime(expireAfter);

    log.debug("Removed {} entries older than configured expiration", removedCount);
  }

  private static String hash(final String token) {
    // Guava renders the digest as lowercase hex, 64 characters for SHA-256.
    return hash.hashString(token, UTF_8).toString();
  }
}
