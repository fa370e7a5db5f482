/*
 * Declares the persistence operations for support zip records, keyed by node id: create, read,
 * update, remove, a full browse and a paged browse.
 */
package com.telralix.nexus.distributed.internal.supportzip.store;

import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * {@link SupportZipInfoData} data access object.
 */
public interface SupportZipInfoDAO
    extends DataAccess
{
  void createSupportZipInfo(SupportZipInfoData supportZipInfo);

  Optional<SupportZipInfoData> readSupportZipInfo(@Param("nodeId") String nodeId);

  int removeSupportZipInfo(@Param("nodeId") String nodeId);

  int updateSupportZipInfo(SupportZipInfoData supportZipInfo);

  Iterable<SupportZipInfoData> browse();

  Continuation<SupportZipInfoData> browse(@Param("limit") int limit, @Param("continuationToken") @Nullable String continuationToken);
}
