/*
 * Exposes SupportZipManager as four JSON REST endpoints under /internal/ui/supportzip. The
 * resource is registered only for the pro edition and only when nexus.datastore.clustered.enabled
 * is "true". Each handler passes the nodeId from its path straight to the manager and returns the
 * manager's result. The injected manager is the only state the resource holds, so calls need no
 * particular order.
 */
package com.telralix.nexus.distributed.supportzip.ui;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;
import com.telralix.nexus.distributed.supportzip.SupportZipManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;
import org.sonatype.nexus.rest.Resource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@Path(SupportZipUiInternalResource.RESOURCE_PATH)
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SupportZipUiInternalResource
    extends ComponentSupport
    implements Resource
{
  /**
   * The full route is this prefix plus a sub-path; for example, the status of node "n1" is read
   * with GET /internal/ui/supportzip/status/n1.
   */
  @VisibleForTesting
  static final String RESOURCE_PATH = "/internal/ui/supportzip";
  private static final String ACTIVE_NODES_PATH = "/activenodes";
  private static final String SUPPORT_ZIP_STATUS_PATH = "/status/{nodeId}";
  /**
   * The bare node id is the whole sub-path, so POST /internal/ui/supportzip/n1 starts a zip for
   * node "n1".
   */
  private static final String CREATE_SUPPORT_ZIP_PATH = "/{nodeId}";
  private static final String CLEAR_SUPPORT_ZIP_INFO_HISTORY_PATH = "/clear/{nodeId}";
  private final SupportZipManager supportZipManager;

  @Inject
  public SupportZipUiInternalResource(final SupportZipManager supportZipManager) {
    // Fails at construction rather than on the first request if no manager is supplied.
    this.supportZipManager = checkNotNull(supportZipManager);
  }

  /**
   * All four endpoints need authentication. The two reads need nexus:metrics:read; the POST and
   * DELETE, which make a zip of a node's diagnostics and clear the history, need nexus:*.
   */
  @GET
  @Path(ACTIVE_NODES_PATH)
  @RequiresAuthentication
  @RequiresPermissions("nexus:metrics:read")
  public List<SupportZipInfoData> getActiveNodesSupportZipInfo() {
    return supportZipManager.getActiveNodesSupportZipInfo();
  }

  @GET
  @Path(SUPPORT_ZIP_STATUS_PATH)
  @RequiresAuthentication
  @RequiresPermissions("nexus:metrics:read")
  public SupportZipInfoData getSupportZipInfo(@PathParam("nodeId") final String nodeId)
  {
    // An empty Optional becomes null, and under JAX-RS a null return is sent as 204 No Content
    // instead of a JSON body.
    return supportZipManager.getNodeSupportZipData(nodeId).orElse(null);
  }

  @POST
  @Path(CREATE_SUPPORT_ZIP_PATH)
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public void generateSupportZip(@PathParam("nodeId") final String nodeId,
                                 final SupportZipGeneratorRequest request)
  {
    // A null nodeId throws before the manager is called; the request body is passed through
    // without any check.
    supportZipManager.generateNodeSupportZip(Objects.requireNonNull(nodeId), request);
  }

  @DELETE
  @Path(CLEAR_SUPPORT_ZIP_INFO_HISTORY_PATH)
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public void clearSupportZipInfoHistory(@PathParam("nodeId") final String nodeId)
  {
    // The id is not checked here, so any null handling is left to the manager.
    supportZipManager.clearSupportZipInfoHistory(nodeId);
  }
}
