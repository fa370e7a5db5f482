/*
 * Polls the store on a fixed interval for events that other nodes wrote and replays them on this
 * node's event manager. Each run asks for remote events with this node's id, its start time and
 * the last continuation token, and keeps the new token so the next run resumes after the last
 * page. Each record's type name is loaded through the injected class loader and its JSON is read
 * into that class. Records that fail are logged and dropped. A paused flag, changed only through
 * pause, resume and flush, lets tests hold replication back and then force a single read.
 */
package com.telralix.nexus.distributed.internal.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.event.DistributedEventData;
import com.telralix.nexus.distributed.event.DistributedEventStore;
import com.telralix.nexus.distributed.internal.DistributedEventPollInterval;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.EventWithSource;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.scheduling.PeriodicJobService.PeriodicJob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.time.OffsetDateTime.now;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

/**
 * Reads events of other nodes from {@link DistributedEventStore} and posts them locally.
 */
@ManagedLifecycle(phase = SERVICES)
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DistributedEventProducer
    extends LifecycleSupport
    implements EventAware
{
  /**
   * Integer.MAX_VALUE asks the store for every pending remote event in one page per poll.
   */
  private static final int EVENT_FETCH_LIMIT = Integer.MAX_VALUE;

  /**
   * Whole seconds of the configured poll interval, narrowed to int; a fraction of a second is
   * dropped, so 1.5 s becomes 1.
   */
  private final int eventFetchInterval;

  private final DistributedEventStore store;

  private final EventManager eventManager;

  private final PeriodicJobService periodicJobService;

  private final NodeAccess nodeAccess;

  /**
   * Captured once in UTC when the bean is built and passed unchanged to every read.
   */
  private final OffsetDateTime nodeStartTime = now(ZoneOffset.UTC);

  private PeriodicJob publisherTask;

  /**
   * Null before the first non-empty page; an empty poll leaves it unchanged.
   */
  private String continuationToken;

  //useful only for testing
  private boolean paused = false;

  /**
   * Resolves the class names stored in each event record back into classes.
   */
  @SuppressWarnings("squid:S1948")
  private ClassLoader classLoader;

  private ObjectMapper mapper;

  @Inject
  public DistributedEventProducer(
      @Qualifier("nexus-uber") final ClassLoader classLoader,
      final JsonMapper mapper,
      final DistributedEventStore store,
      final EventManager eventManager,
      final PeriodicJobService periodicJobService,
      final DistributedEventPollInterval pollInterval,
      final NodeAccess nodeAccess)
  {
    this.classLoader = checkNotNull(classLoader);
    this.mapper = checkNotNull(mapper);
    this.store = checkNotNull(store);
    this.eventManager = checkNotNull(eventManager);
    this.periodicJobService = checkNotNull(periodicJobService);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.eventFetchInterval = (int) checkNotNull(pollInterval).get().getSeconds();
  }

  @Override
  protected void doStart() throws Exception
  {
    log.debug("Starting DES events polling");

    periodicJobService.startUsing();
    // Scheduled only after startUsing, matching the stopUsing call in doStop.
    publisherTask = periodicJobService.schedule(this::readDESEvents, eventFetchInterval);
  }

  @Override
  protected void doStop() throws Exception
  {
    // The task is cancelled before the service is released.
    publisherTask.cancel();
    periodicJobService.stopUsing();
  }

  @VisibleForTesting
  void pause() {
    paused = true;
  }

  @VisibleForTesting
  void resume() {
    paused = false;
  }

  /**
   * Runs one read even while paused, then puts the previous pause state back, so a paused producer
   * stays paused after a flush.
   */
  void flush() {
    boolean isPaused = paused;
    paused = false;
    readDESEvents();
    paused = isPaused;
  }

  /**
   * Synchronized so a scheduled run and a flush never read at the same time or both update
   * continuationToken.
   */
  private synchronized void readDESEvents() {
    if (paused) {
      log.info("Paused, skipping event replication.");
      return;
    }

    Continuation<DistributedEventData> continuationEvents = store
        .readRemoteEvents(nodeAccess.getId(), EVENT_FETCH_LIMIT, continuationToken, nodeStartTime);

    // isNotEmpty treats both a null and an empty result as nothing to do, and the token then stays
    // as it was.
    if (isNotEmpty(continuationEvents)) {
      this.continuationToken = continuationEvents.nextContinuationToken();
      // Records that createEvent could not rebuild come back as null and are filtered out, so one
      // bad record does not stop the others in the same page from being posted.
      EventHelper.asReplicating(() -> continuationEvents.stream()
          .map(this::createEvent).filter(Objects::nonNull)
          .forEach(event -> eventManager.post(event)));
    }
  }

  /**
   * Returns null when the class is not found, is not an EventWithSource, or its JSON cannot be
   * read; the caller drops these.
   */
  private EventWithSource createEvent(DistributedEventData data) {
    try {
      Class<?> clazz = classLoader.loadClass(data.getEventType());

      // Only subtypes of EventWithSource are deserialized; any other type name is logged and
      // skipped.
      if (!EventWithSource.class.isAssignableFrom(clazz)) {
        log.error("Distributed event bus contains unexpected event type {}", data.getEventType());

        return null;
      }

      final EventWithSource event = mapper.readerFor(clazz).readValue(data.getEventData());
      event.setRemoteNodeId(data.getSourceNode());

      return event;
    }
    catch (ClassNotFoundException | JsonProcessingException e) {
      // The stack trace is included only when debug logging is enabled.
      if (log.isDebugEnabled()) {
        log.error("Failed to propagate event from node {} of type {}.", data.getSourceNode(), data.getEventType(), e);
      }
      else {
        log.error("Failed to propagate event from node {} of type {}. Cause: {}", data.getSourceNode(),
            data.getEventType(), e.getMessage());
      }
    }

    return null;
  }
}
