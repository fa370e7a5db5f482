/*
 * Applies data store configuration changes that arrive as events to the local data store manager,
 * so a configuration update made elsewhere is mirrored here. An event is handled only while
 * EventHelper reports replication, so locally raised events are ignored. Its name, type, source
 * and attributes are copied into a fresh configuration before the update.
 */
package com.telralix.nexus.distributed.internal.event.subscribers;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.datastore.api.DataStoreConfiguration;
import org.sonatype.nexus.datastore.api.DataStoreManager;
import org.sonatype.nexus.distributed.event.service.api.common.DataStoreConfigurationEvent;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Created only for pro or cloud editions, and only when the clustered datastore property is set to
 * true.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DataStoreEventSubscriber
    extends ComponentSupport
    implements EventAware
{
  private final DataStoreManager dataStoreManager;

  @Inject
  public DataStoreEventSubscriber(final DataStoreManager dataStoreManager) {
    this.dataStoreManager = Preconditions.checkNotNull(dataStoreManager);
  }

  /**
   * Exceptions from the update are not caught and propagate to whoever delivers the event.
   */
  @Subscribe
  public void on(final DataStoreConfigurationEvent event) throws Exception {
    if (EventHelper.isReplicating()) {
      DataStoreConfiguration configuration = new DataStoreConfiguration();
      configuration.setName(event.getConfigurationName());
      configuration.setType(event.getType());
      configuration.setSource(event.getSource());
      configuration.setAttributes(event.getAttributes());

      dataStoreManager.update(configuration);
    }
  }
}
