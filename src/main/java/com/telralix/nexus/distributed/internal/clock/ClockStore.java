/*
 * Reads the database server's current time through ClockDAO inside a transaction, giving clustered
 * nodes one shared time source. The Transactional advice reaches the body through
 * ClockStore$AjcClosure1 and time_aroundBody0. It is created only when the clustered datastore is
 * enabled on pro or cloud editions.
 */
package com.telralix.nexus.distributed.internal.clock;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;

import org.aspectj.lang.JoinPoint;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class ClockStore
    extends ConfigStoreSupport<ClockDAO>
{
  @Inject
  protected ClockStore(final DataSessionSupplier sessionSupplier) {
    // The session supplier goes to the base class, which supplies dao().
    super(sessionSupplier);
  }

  /**
   * Gets the current timestamp from the DB clock.
   */
  @Transactional
  public OffsetDateTime time() {
    return dao().time();
  }

  // Body of the transactional method, invoked through the AspectJ around-closure.
  static final OffsetDateTime time_aroundBody0(final ClockStore store, final JoinPoint point) {
    // Same body as time(); the closure calls it when the advice proceeds.
    return store.dao().time();
  }
}
