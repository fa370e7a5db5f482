package com.telralix.nexus.distributed.supportzip;

/**
 * Provides cleanup of old support zips.
 */
public interface SupportZipCleanupService
{
  /**
   * Deletes old support zips.
   */
  void deleteOldSupportZips();
}
