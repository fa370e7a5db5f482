/*
 * Immutable pair of migration state and message, built only through its three static factories.
 * noResult and started cover the cases with no stored service result; from maps a stored
 * ClusterDatabaseUpgradeResult. Both fields are checked non-null, so every factory needs a
 * non-null message.
 */
package com.telralix.nexus.distributed.internal.rest;

import com.telralix.nexus.distributed.internal.ClusterDatabaseUpgradeResult;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * API model DTO for {@link ClusterDatabaseUpgradeResult}
 */
@ApiModel
public class ApiClusterDatabaseMigrationResultDTO {

  private final String message;

  private final ApiMigrationState state;

  private ApiClusterDatabaseMigrationResultDTO(final ApiMigrationState state, final String message) {
    // A null message, for example from internal.getMessage(), throws NullPointerException here.
    this.message = checkNotNull(message);
    this.state = checkNotNull(state);
  }

  @ApiModelProperty("Provides a message indicating the current state of the migration")
  public String getMessage() {
    return message;
  }

  @ApiModelProperty("Provides the current migration state.")
  public ApiMigrationState getState() {
    return state;
  }

  /**
   * The resource calls this only when there is no stored result and nothing is in progress.
   */
  public static ApiClusterDatabaseMigrationResultDTO noResult(final boolean upgradeRequired) {
    if (upgradeRequired) {
      return new ApiClusterDatabaseMigrationResultDTO(
          ApiMigrationState.MIGRATION_REQUIRED,
          "The system requires migration");
    }
    return new ApiClusterDatabaseMigrationResultDTO(
        ApiMigrationState.MIGRATION_NOT_REQUIRED,
        "The system is up to date");
  }

  public static ApiClusterDatabaseMigrationResultDTO started() {
    return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_IN_PROGRESS,
        "Migration in progress");
  }

  public static ApiClusterDatabaseMigrationResultDTO from(final ClusterDatabaseUpgradeResult internal) {
    // Success is tested first, so a successful result is never reported as failed. Only an error
    // whose isRecoverable is exactly TRUE is retryable; null counts as not recoverable.
    if (internal.isSuccessful()) {
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_SUCCEED, internal.getMessage());
    }
    else if (internal.isError() && Boolean.TRUE.equals(internal.isRecoverable())) {
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_FAILED_RETRYABLE,
          internal.getMessage());
    }
    // Anything else falls here, including an unsuccessful result not marked as an error. Example:
    // isSuccessful false, isError true, isRecoverable null gives MIGRATION_FAILED.
    return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_FAILED, internal.getMessage());
  }
}
