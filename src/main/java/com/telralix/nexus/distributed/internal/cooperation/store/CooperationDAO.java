/*
 * Data access for cooperation lock rows: insert a lock, remove one by key and owning node, read
 * one, reassign an expired one, and query whether a key is active. The @Param names bind the
 * arguments for the mapped statements.
 */
package com.telralix.nexus.distributed.internal.cooperation.store;

import com.telralix.nexus.distributed.cooperation.CooperationLock;

import java.util.Optional;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

public interface CooperationDAO
    extends DataAccess
{
  int insertCooperationLock(CooperationLockData cooperationLockData);

  int removeCooperationLock(@Param("cooperationKey") String cooperationKey,
      @Param("nodeId") String nodeId);

  Optional<CooperationLock> readCooperationLock(@Param("cooperationKey") String cooperationKey);

  int reassignExpiredCooperationLock(CooperationLockData cooperationLockData);

  Optional<Boolean> isActiveCooperation(@Param("cooperationKey") String cooperationKey);
}
