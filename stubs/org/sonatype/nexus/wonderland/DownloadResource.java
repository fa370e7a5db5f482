// Stand-in for the host's download endpoints: a ticket for the logged-in user, and a download by name with that ticket.
package org.sonatype.nexus.wonderland;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.common.wonderland.DownloadService;
import org.sonatype.nexus.common.wonderland.DownloadService.Download;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;

/**
 * Serves a JSON ticket from the ticket service, and downloads by name that pass the X-Auth-Ticket
 * header to the download service, mapping IllegalArgumentException to 403, null to 404, else
 * streaming the bytes with Content-Length.
 */
@Named
@Singleton
@Path("/wonderland")
public class DownloadResource
    implements Resource
{
  public static final String TICKET_HEADER = "X-Auth-Ticket";

  private final AuthTicketService authTicketService;

  private final DownloadService downloadService;

  /**
   * The download service is the primary one.
   */
  @Inject
  public DownloadResource(final AuthTicketService authTicketService, final DownloadService downloadService) {
    this.authTicketService = checkNotNull(authTicketService);
    this.downloadService = checkNotNull(downloadService);
  }

  @POST
  @Path("/authenticate")
  @Produces(APPLICATION_JSON)
  @RequiresAuthentication
  public Map<String, String> authenticate() {
    return Map.of("ticket", authTicketService.createTicket());
  }

  /**
   * 403 for a ticket that is not redeemed, 404 for a name with no download.
   */
  @GET
  @Path("/download/{name}")
  @Produces(APPLICATION_OCTET_STREAM)
  @RequiresAuthentication
  public Response download(@PathParam("name") final String name, @HeaderParam(TICKET_HEADER) final String ticket)
      throws IOException
  {
    Download download;
    try {
      download = downloadService.get(name, ticket);
    }
    catch (IllegalArgumentException e) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (download == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    return Response.ok(download.getInputStream()).header("Content-Length", download.getLength()).build();
  }
}
