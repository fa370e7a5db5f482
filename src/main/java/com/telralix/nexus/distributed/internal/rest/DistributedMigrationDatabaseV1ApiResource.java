/*
 * REST endpoint at v1/clustered/upgrade-database-schema that delegates to
 * ClusteredUpgradeServiceImpl. POST starts a migration, GET reports progress and DELETE clears a
 * stored result; each needs the "nexus:*" permission. UpgradeStateContributor also calls
 * getProgress directly, through its cache.
 */
package com.telralix.nexus.distributed.internal.rest;

import com.telralix.nexus.distributed.internal.ClusteredUpgradeServiceImpl;
import com.telralix.nexus.distributed.internal.UpgradeRequestException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.UserIdHelper;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Boolean.TRUE;

/**
 * V1 REST resource for interacting with the Migrations API
 */
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path("v1/clustered/upgrade-database-schema")
@Named
@Singleton
public class DistributedMigrationDatabaseV1ApiResource
    extends ComponentSupport
    implements Resource,
               DistributedDatabaseUpgradeResourceDoc
{
  private static final String MSG_NO_UPGRADES = "No migrations available.";

  private static final String MSG_PREVIOUS_ERROR =
      "A previous migration failed and cannot be recovered. Please contact support for assistance.";

  private final ClusteredUpgradeServiceImpl upgradeService;

  @Inject
  public DistributedMigrationDatabaseV1ApiResource(final ClusteredUpgradeServiceImpl upgradeService) {
    this.upgradeService = checkNotNull(upgradeService);
  }

  @Override
  @RequiresPermissions("nexus:*")
  @POST
  public Response migrate() {
    // Checking first returns a 400 with MSG_NO_UPGRADES when there is nothing to migrate, without
    // calling initiate.
    if (!upgradeService.requiresMigration()) {
      return Response.status(Status.BAD_REQUEST).entity(MSG_NO_UPGRADES).build();
    }
    try {
      // The current user's id is passed as the initiator; a rejected request becomes a 400 below.
      upgradeService.initiate(UserIdHelper.get());
      return Response.noContent().build();
    }
    catch (UpgradeRequestException e) {
      return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
    }
  }

  @Override
  @RequiresPermissions("nexus:*")
  @GET
  public ApiClusterDatabaseMigrationResultDTO getProgress() {
    // A stored result always wins and isInProgress is not consulted. The fallback runs only when
    // the Optional is empty.
    return upgradeService.getClusterDatabaseUpgradeResult()
        .map(ApiClusterDatabaseMigrationResultDTO::from)
        .orElseGet(this::getProgressWithoutResult);
  }

  @Override
  @RequiresPermissions("nexus:*")
  @DELETE
  public void clearResult(@QueryParam("force") final Boolean force) {
    // A missing or false query parameter both mean a normal clear.
    boolean forceClear = TRUE.equals(force);
    // The service returns false when it declines to clear, which becomes a 400 with
    // MSG_PREVIOUS_ERROR.
    if (!upgradeService.clearResult(forceClear)) {
      throw new BadRequestException(MSG_PREVIOUS_ERROR);
    }
  }

  private ApiClusterDatabaseMigrationResultDTO getProgressWithoutResult() {
    // In-progress is checked before requiresMigration, so a running migration reports
    // MIGRATION_IN_PROGRESS rather than MIGRATION_REQUIRED.
    if (upgradeService.isInProgress()) {
      return ApiClusterDatabaseMigrationResultDTO.started();
    }

    return ApiClusterDatabaseMigrationResultDTO.noResult(upgradeService.requiresMigration());
  }
}
