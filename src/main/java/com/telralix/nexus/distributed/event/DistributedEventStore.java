/*
 * Stores cluster events through DistributedEventDAO, obtained from dao() of the ConfigStoreSupport
 * base class. Each public method is @Transactional and forwards to a matching static body that
 * takes the store explicitly. The around closures call those same bodies, so the transactional
 * entry points and the closures share one implementation. publishEvent inserts a row,
 * readRemoteEvents returns a page of events for the given node with continuation support, and
 * cleanupOldEvents deletes rows by age.
 */
package com.telralix.nexus.distributed.event;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.event.store.DistributedEventDAO;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.OffsetDateTime;

import javax.annotation.Nullable;

import org.aspectj.lang.JoinPoint;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Singleton
@Qualifier("mybatis")
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class DistributedEventStore
    extends ConfigStoreSupport<DistributedEventDAO>
{
  @Inject
  public DistributedEventStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  public void publishEvent(final DistributedEventData eventData) {
    // No join point is available on this direct path, so null is passed; the body never reads it.
    publishEvent_aroundBody0(this, eventData, null);
  }

  @Transactional
  public Continuation<DistributedEventData> readRemoteEvents(
      final String nodeId,
      final int limit,
      @Nullable final String continuationToken,
      @Nullable final OffsetDateTime nodeStartTime)
  {
    // A null continuation token and a null start time pass to the DAO unchanged.
    return readRemoteEvents_aroundBody2(this, nodeId, limit, continuationToken, nodeStartTime, null);
  }

  @Transactional
  public void cleanupOldEvents(final int minutesAgo) {
    cleanupOldEvents_aroundBody4(this, minutesAgo, null);
  }

  // Method bodies run inside the transaction; also invoked by the around closures.

  static final void publishEvent_aroundBody0(
      final DistributedEventStore store,
      final DistributedEventData eventData,
      final JoinPoint point)
  {
    store.dao().createEvent(eventData);
  }

  static final Continuation<DistributedEventData> readRemoteEvents_aroundBody2(
      final DistributedEventStore store,
      final String nodeId,
      final int limit,
      final String continuationToken,
      final OffsetDateTime nodeStartTime,
      final JoinPoint point)
  {
    // The node id is logged as the source to exclude; the limit, token and start time go to the
    // DAO as given.
    store.log.debug("Fetching distributed events where source is not {}", nodeId);

    return store.dao().readRemoteEvents(nodeId, limit, continuationToken, nodeStartTime);
  }

  static final void cleanupOldEvents_aroundBody4(
      final DistributedEventStore store,
      final int minutesAgo,
      final JoinPoint point)
  {
    store.log.debug("Deleting distributed events older than {} minutes.", minutesAgo);
    // For minutesAgo of 60, both log lines read "older than 60 minutes"; if only the first
    // appears, the delete threw.
    store.dao().cleanupOldEvents(minutesAgo);
    store.log.debug("Deleted distributed events older than {} minutes.", minutesAgo);

  }

}
