// Stand-in for the host's cluster id DAO (mapper NodeIdDAO.xml beside it): one row holds the cluster id.
package org.sonatype.nexus.node.datastore;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

public interface NodeIdDAO
    extends DataAccess
{
  /**
   * Inserts the id unless one is already kept; returns the rows inserted.
   */
  int create(@Param("nodeId") String nodeId);

  String get();
}
