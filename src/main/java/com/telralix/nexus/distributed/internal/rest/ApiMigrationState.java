/*
 * States reported by getProgress, which UpgradeStateContributor maps to UI strings.
 */
package com.telralix.nexus.distributed.internal.rest;

import io.swagger.annotations.ApiModelProperty;

/**
 * Enumerates the possible wrapper states for Migrations
 */
public enum ApiMigrationState
{
  /**
   * noResult(false) produces this; the UI may still show age or version warnings.
   */
  @ApiModelProperty("No migrations are available and no information about previous migrations is available.")
  MIGRATION_NOT_REQUIRED,
  @ApiModelProperty("Migration required. No information about previous migrations is available.")
  MIGRATION_REQUIRED,
  @ApiModelProperty("Migration is in progress.")
  MIGRATION_IN_PROGRESS,
  /**
   * from() produces this for every unsuccessful result that is not a recoverable error.
   */
  @ApiModelProperty("A previous migration attempt failed and cannot be retried. Contact support for assistance.")
  MIGRATION_FAILED,
  @ApiModelProperty("A previous migration attempt failed but may succeed if retried.")
  MIGRATION_FAILED_RETRYABLE,
  @ApiModelProperty("A previous migration attempt succeeded.")
  MIGRATION_SUCCEED
}
