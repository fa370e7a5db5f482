/*
 * A thin data store that passes ticket operations to the DAO, each inside a transaction. It also
 * turns the expiry Duration into whole seconds, the unit the DAO's parameters expect.
 */
package com.telralix.nexus.distributed.internal.wonderland;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * {@link ConfigStoreSupport} that delegates to {@link DistributedAuthTicketCacheDAO}.
 */
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DistributedAuthTicketCacheStore
    extends ConfigStoreSupport<DistributedAuthTicketCacheDAO>
{
  @Inject
  public DistributedAuthTicketCacheStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  public void add(final String user, final String token, final String realmName) {
    dao().add(user, token, realmName);
  }

  @Transactional
  public boolean remove(final String user, final String token, final String realmName, final Duration expireAfter) {
    // getSeconds drops any fraction. For example, 20s becomes 20 and 1500ms becomes 1, so
    // sub-second parts of the window are lost.
    return dao().remove(user, token, realmName, expireAfter.getSeconds());
  }

  @Transactional
  public int removeBeforeTime(final Duration expireAfter) {
    // The same truncation applies here. A window under one second becomes 0.
    return dao().removeBeforeTime(expireAfter.getSeconds());
  }
}
