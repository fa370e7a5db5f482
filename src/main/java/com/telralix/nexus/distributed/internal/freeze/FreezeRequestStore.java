/*
 * Reads every freeze request record through the DAO that ConfigStoreSupport provides; the store is
 * registered only when the clustered datastore is enabled on the pro or cloud edition.
 */
package com.telralix.nexus.distributed.internal.freeze;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * {@link FreezeRequestData} store.
 */
@Component
@Qualifier("mybatis")
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class FreezeRequestStore
    extends ConfigStoreSupport<FreezeRequestDAO>
{
  @Inject
  public FreezeRequestStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  /**
   * The transaction opens a data session so that dao() has one to work on, and browse returns
   * whatever records the DAO lists.
   */
  @Transactional
  public List<FreezeRequestData> getAll() {
    return dao().browse();
  }
}
