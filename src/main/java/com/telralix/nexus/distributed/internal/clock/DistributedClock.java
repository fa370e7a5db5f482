/*
 * Answers clusterTime from the database clock through ClockStore, so nodes share one time source
 * instead of their own system clocks. HIGHEST_PRECEDENCE ordering, maximum Priority and Primary
 * together make it the preferred Clock bean.
 */
package com.telralix.nexus.distributed.internal.clock;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;

import javax.annotation.Priority;

import org.sonatype.nexus.common.time.Clock;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Provides a implementation that uses the DB clock for use in clustered
 * NXRM environments.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@Priority(Integer.MAX_VALUE)
@Component
@Singleton
@Primary
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class DistributedClock
    implements Clock
{

  /**
   * Not final, but it is assigned only in the constructor.
   */
  private ClockStore store;

  @Inject
  public DistributedClock(final ClockStore store) {
    this.store = Preconditions.checkNotNull(store);
  }

  @Override
  public OffsetDateTime clusterTime() {
    // No caching: each call goes through the store's transactional time() and returns a fresh
    // database timestamp.
    return store.time();
  }
}
