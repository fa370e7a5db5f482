/*
 * Turns the internal upgrade result, or its absence, into the JSON body of the progress endpoint,
 * which is a state plus a message. Instances come only from the static factories, which set the
 * state and the message together.
 */
package com.telralix.nexus.distributed.internal.upgrade.rest;

import com.telralix.nexus.distributed.internal.upgrade.ClusterDatabaseUpgradeResult;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import static com.google.common.base.Preconditions.checkNotNull;

@ApiModel
public class ApiClusterDatabaseMigrationResultDTO
{
  private final String message;

  private final ApiMigrationState state;

  /**
   * Both fields are required, so an internal result with a null message makes from throw
   * NullPointerException.
   */
  private ApiClusterDatabaseMigrationResultDTO(
      final ApiMigrationState state,
      final String message) {
    this.message = checkNotNull(message);
    this.state = checkNotNull(state);
  }

  @ApiModelProperty(value = "Provides a message indicating the current state of the migration")
  public String getMessage() {
    return message;
  }

  @ApiModelProperty(value = "Provides the current migration state.")
  public ApiMigrationState getState() {
    return state;
  }

  /**
   * Used when no result is stored and no upgrade is running; the flag picks between the two fixed
   * messages.
   */
  public static ApiClusterDatabaseMigrationResultDTO noResult(final boolean upgradeRequired) {
    if (upgradeRequired) {
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_REQUIRED,
          "The system requires migration");
    }
    else {
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_NOT_REQUIRED,
          "The system is up to date");
    }
  }

  public static ApiClusterDatabaseMigrationResultDTO started() {
    return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_IN_PROGRESS, "Migration in progress");
  }

  public static ApiClusterDatabaseMigrationResultDTO from(final ClusterDatabaseUpgradeResult internal) {
    // Checks run in order, so a successful result maps to MIGRATION_SUCCEED whatever its error and
    // recoverable flags say.
    if (internal.isSuccessful()) {
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_SUCCEED, internal.getMessage());
    }
    else if (internal.isError() && Boolean.TRUE.equals(internal.isRecoverable())) {
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_FAILED_RETRYABLE,
          internal.getMessage());
    }
    else {
      // Covers every other case, including an error whose isRecoverable is null or false and a
      // result that is neither successful nor an error.
      return new ApiClusterDatabaseMigrationResultDTO(ApiMigrationState.MIGRATION_FAILED, internal.getMessage());
    }
  }
}
