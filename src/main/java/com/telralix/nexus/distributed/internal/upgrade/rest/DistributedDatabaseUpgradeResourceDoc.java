/*
 * Swagger description of the three database upgrade operations. The implementing resource supplies
 * the HTTP methods, the path and the permission checks.
 */
package com.telralix.nexus.distributed.internal.upgrade.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.core.Response;

@Api(value = "Database Upgrade", description = "Trigger or monitor a database schema upgrade")
public interface DistributedDatabaseUpgradeResourceDoc
{
  @ApiOperation(value = "Begins a database schema upgrade")
  @ApiResponses({
      // A 204 response has no body, while the 400 body is a plain message string from the
      // resource.
      @ApiResponse(code = 204, message = "The responding node was able to start database schema upgrade"),
      @ApiResponse(code = 400, message = "The cluster is not able to start the database schema upgrade; see the " +
          "response for details"),
      @ApiResponse(code = 500, message = "An internal error occurred")
  })
  Response migrate();

  @ApiOperation(value = "Check the progress of a database schema upgrade")
  @ApiResponses({
      // The outcome, failed migrations included, is carried by the state field of the body rather
      // than by the status code.
      @ApiResponse(code = 200, message = "See the response body for database schema upgrade details.", response = ApiClusterDatabaseMigrationResultDTO.class)
  })
  ApiClusterDatabaseMigrationResultDTO getProgress();

  @ApiOperation(value = "Clears a stored database schema upgrade success or a recoverable error")
  @ApiResponses({
      @ApiResponse(code = 204, message = "An error was successfully cleared or no errors were stored."),
      @ApiResponse(code = 400, message = "An error exists which cannot be cleared. Contact support for assistance.")
  })
  void clearResult(@ApiParam(hidden = true) Boolean force);

}
