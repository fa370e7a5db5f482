/*
 * Exposes the clustered database upgrade over REST at v1/clustered/upgrade-database-schema: POST
 * starts it, GET reports its state and DELETE clears a stored result. Each method needs the
 * nexus:* permission and delegates to ClusteredUpgradeServiceImpl, turning its answers into status
 * codes or an ApiClusterDatabaseMigrationResultDTO. Refusals come back as 400 responses.
 */
package com.telralix.nexus.distributed.internal.upgrade.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.upgrade.ClusteredUpgradeServiceImpl;
import com.telralix.nexus.distributed.internal.upgrade.UpgradeRequestException;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Path(DistributedMigrationDatabaseV1ApiResource.RESOURCE_URI)
@Component
@ConditionalOnEdition(pro = true)
@Singleton
@ConditionalOnProperty(name = "nexus.zero.downtime.enabled", havingValue = "true")
public class DistributedMigrationDatabaseV1ApiResource
    extends ComponentSupport
    implements Resource, DistributedDatabaseUpgradeResourceDoc
{
  static final String RESOURCE_URI = "v1/clustered/upgrade-database-schema";

  private static final String MSG_NO_UPGRADES = "No migrations available.";

  // Message of the BadRequestException that clearResult throws when the service refuses to clear.
  private static final String MSG_PREVIOUS_ERROR =
      "A previous migration failed and cannot be recovered. Please contact support for assistance.";

  private final ClusteredUpgradeServiceImpl upgradeService;

  @Inject
  public DistributedMigrationDatabaseV1ApiResource(final ClusteredUpgradeServiceImpl upgradeService) {
    this.upgradeService = checkNotNull(upgradeService);
  }

  @RequiresPermissions("nexus:*")
  @POST
  @Override
  public Response migrate() {
    // Checked before initiate, so a cluster that is already up to date gets a 400 with
    // MSG_NO_UPGRADES and no attempt is made.
    if (!upgradeService.requiresMigration()) {
      return Response.status(BAD_REQUEST).entity(MSG_NO_UPGRADES).build();
    }
    try {
      // The caller's user id is passed along. An UpgradeRequestException becomes a 400 whose body
      // is the exception message, and any other exception propagates.
      upgradeService.initiate(UserIdHelper.get());
      return Response.noContent().build();
    } catch (UpgradeRequestException e) {
      return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
    }
  }

  @RequiresPermissions("nexus:*")
  @GET
  @Override
  public ApiClusterDatabaseMigrationResultDTO getProgress() {
    // A stored result takes precedence, so when a result and a running upgrade both exist, the
    // result is reported instead of MIGRATION_IN_PROGRESS.
    return upgradeService.getClusterDatabaseUpgradeResult()
        .map(ApiClusterDatabaseMigrationResultDTO::from)
        .orElseGet(this::getProgressWithoutResult);
  }

  /**
   * Clears a stored database schema upgrade success or a recoverable error.
   *
   * @param force clears the stored result even when it is not recoverable.
   */
  @RequiresPermissions("nexus:*")
  @DELETE
  @Override
  public void clearResult(@QueryParam("force") final Boolean force) {
    // A missing force parameter arrives as null and counts as false.
    boolean forceClear = Boolean.TRUE.equals(force);
    if (!upgradeService.clearResult(forceClear)) {
      // JAX-RS maps BadRequestException to a 400 status.
      throw new BadRequestException(MSG_PREVIOUS_ERROR);
    }
  }

  private ApiClusterDatabaseMigrationResultDTO getProgressWithoutResult() {
    // Only consulted when no result is stored; a running upgrade is reported ahead of the
    // requiresMigration check.
    if (upgradeService.isInProgress()) {
      return ApiClusterDatabaseMigrationResultDTO.started();
    }
    else {
      return ApiClusterDatabaseMigrationResultDTO.noResult(upgradeService.requiresMigration());
    }
  }
}
