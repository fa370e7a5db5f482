/*
 * States reported by the progress endpoint: noResult yields the first two, started yields
 * MIGRATION_IN_PROGRESS, and from yields the last three.
 */
package com.telralix.nexus.distributed.internal.upgrade.rest;

import io.swagger.annotations.ApiModelProperty;

/**
 * Jackson writes enum constants by name by default, so renaming a constant changes the API
 * response.
 */
public enum ApiMigrationState
{
  @ApiModelProperty(value = "No migrations are available and no information about previous migrations is available.")
  MIGRATION_NOT_REQUIRED,
  @ApiModelProperty(value = "Migration required. No information about previous migrations is available.")
  MIGRATION_REQUIRED,
  @ApiModelProperty(value = "Migration is in progress.")
  MIGRATION_IN_PROGRESS,
  @ApiModelProperty(value = "A previous migration attempt failed and cannot be retried. Contact support for assistance.")
  MIGRATION_FAILED,
  @ApiModelProperty(value = "A previous migration attempt failed but may succeed if retried.")
  MIGRATION_FAILED_RETRYABLE,
  @ApiModelProperty(value = "A previous migration attempt succeeded.")
  MIGRATION_SUCCEED
}
