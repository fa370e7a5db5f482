package com.telralix.nexus.distributed.internal.clock;

import java.time.OffsetDateTime;

import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Access the DB server clock to get the current timestamp.
 */
public interface ClockDAO
    extends DataAccess
{

  /**
   * Gets the current time from the DB server
   */
  OffsetDateTime time();
}
