/*
 * Listens on the local event bus for every EventWithSource and copies each local event into the
 * distributed event store. Each stored record holds the event's runtime class name, this node's id
 * and the event serialized to JSON. These are the class name and JSON that
 * DistributedEventProducer loads and reads back on the other nodes. The handler may run
 * concurrently for different events.
 */
package com.telralix.nexus.distributed.internal.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.event.DistributedEventData;
import com.telralix.nexus.distributed.event.DistributedEventStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventWithSource;
import org.sonatype.nexus.common.node.NodeAccess;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.fasterxml.jackson.databind.SerializationFeature.FAIL_ON_EMPTY_BEANS;
import static com.google.common.base.Preconditions.checkNotNull;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DistributedEventPublisher
    extends ComponentSupport
    implements EventAware
{

  private final DistributedEventStore store;

  private final JsonMapper mapper;

  private final NodeAccess nodeAccess;

  @Inject
  public DistributedEventPublisher(
      final DistributedEventStore store,
      @Qualifier("default") final JsonMapper mapper,
      final NodeAccess nodeAccess)
  {
    this.store = checkNotNull(store);
    // Works on a copy so that disabling FAIL_ON_EMPTY_BEANS changes only this mapper and not the
    // shared default one. Events with no serializable properties are then written as {} and do not
    // throw.
    this.mapper = checkNotNull(mapper).copy();
    this.nodeAccess = checkNotNull(nodeAccess);
    this.mapper.disable(FAIL_ON_EMPTY_BEANS);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final EventWithSource event) {
    // Events that are not local are skipped, so only this node's own events are written to the
    // store.
    if (!event.isLocal()) {
      return;
    }

    try {
      DistributedEventData data = createDistributedEventData(nodeAccess.getId(), event);
      log.debug("Source node: {}, publishing {}", nodeAccess.getId(), data.getEventType());
      store.publishEvent(data);
    }
    catch (JsonProcessingException e) {
      if (log.isDebugEnabled()) {
        log.error("An error occurred publishing distributed event.", e);
      }
      else {
        log.error("An error occurred publishing distributed event. Cause: {}", e.getMessage());
      }
    }
  }

  private DistributedEventData createDistributedEventData(String nodeId, EventWithSource event)
      throws JsonProcessingException
  {
    DistributedEventData data = new DistributedEventData();
    // The runtime class name is stored, and the producer later loads that exact class by name.
    data.setEventType(event.getClass().getName());
    data.setSourceNode(nodeAccess.getId());
    // Uses a writer for the runtime class, so fields of the concrete event subtype are written,
    // not just those of EventWithSource.
    data.setEventData(mapper.writerFor(event.getClass()).writeValueAsString(event));

    return data;
  }
}
