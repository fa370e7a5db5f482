package com.telralix.nexus.distributed.internal.wonderland;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.wonderland.AuthTicketCache;

/**
 * Test only: adds and redeems tickets through the node's primary {@link AuthTicketCache}, as no REST path of the node
 * does.
 */
@Named
@Singleton
@Path("/test/auth-tickets")
public class AuthTicketCacheTestResource
    implements Resource
{
  private final AuthTicketCache cache;

  @Inject
  public AuthTicketCacheTestResource(final AuthTicketCache cache) {
    this.cache = cache;
  }

  @POST
  public void add(
      @QueryParam("user") final String user,
      @QueryParam("token") final String token,
      @QueryParam("realm") final String realm)
  {
    cache.add(user, token, realm);
  }

  @DELETE
  @Produces("text/plain")
  public String remove(
      @QueryParam("user") final String user,
      @QueryParam("token") final String token,
      @QueryParam("realm") final String realm)
  {
    return String.valueOf(cache.remove(user, token, realm));
  }
}
