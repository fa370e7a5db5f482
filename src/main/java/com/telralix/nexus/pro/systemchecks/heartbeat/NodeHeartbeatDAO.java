package com.telralix.nexus.pro.systemchecks.heartbeat;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Heartbeat rows, one per node, stamped with the database clock.
 */
public interface NodeHeartbeatDAO
    extends DataAccess
{
  /**
   * Inserts or replaces the node's row; the node info is JSON text.
   */
  void writeHeartbeat(
      @Param("nodeId") String nodeId,
      @Param("nodeInfo") String nodeInfo,
      @Param("hostname") String hostname);

  /**
   * Rows whose heartbeat is younger than the window, by the database clock.
   */
  List<NodeHeartbeatData> readActive(@Param("windowMillis") long windowMillis);
}
