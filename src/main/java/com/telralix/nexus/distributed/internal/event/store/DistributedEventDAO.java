package com.telralix.nexus.distributed.internal.event.store;

import com.telralix.nexus.distributed.event.DistributedEventData;

import java.time.OffsetDateTime;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.FreezeImmuneDAO;

/**
 * DAO for distributed events in a clustered Nexus.
 */
public interface DistributedEventDAO
    extends DataAccess, FreezeImmuneDAO
{
  /**
   * Create a new event
   *
   * @param event to create
   */
  void createEvent(DistributedEventData event);

  /**
   * Reads a slice of events from the local + remote nodes after specified time
   *
   * @param localNodeId       current node id
   * @param limit             event count limit
   * @param continuationToken token used to fetch the next slice
   * @param nodeStartTime     the startTime of this node
   *
   * @return Continuation
   */
  Continuation<DistributedEventData> readRemoteEvents(
      @Param("localNodeId") String localNodeId,
      @Param("limit") int limit,
      @Nullable @Param("continuationToken") String continuationToken,
      @Nullable @Param("nodeStartTime") OffsetDateTime nodeStartTime);

  /**
   * Remove events older than given minutes
   *
   * @param minutesAgo number of minutes ago
   */
  void cleanupOldEvents(@Param("minutesAgo") int minutesAgo);
}
