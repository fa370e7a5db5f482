/*
 * Data access with a single query that returns every stored freeze request as a data object.
 */
package com.telralix.nexus.distributed.internal.freeze;

import java.util.List;

import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * DAO for {@link FreezeRequestData}
 */
public interface FreezeRequestDAO
    extends DataAccess
{
  List<FreezeRequestData> browse();
}
