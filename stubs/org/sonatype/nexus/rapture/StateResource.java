// Stand-in for the host's UI state endpoint: the entries of every state contributor, for the calling user.
package org.sonatype.nexus.rapture;

import java.util.Map;
import java.util.TreeMap;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.ObjectProvider;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path("internal/ui/state")
@Produces(MediaType.APPLICATION_JSON)
public class StateResource
    implements Resource
{
  private final ObjectProvider<StateContributor> contributors;

  @Inject
  public StateResource(final ObjectProvider<StateContributor> contributors) {
    this.contributors = checkNotNull(contributors);
  }

  @GET
  public Map<String, Object> getState() {
    Map<String, Object> state = new TreeMap<>();
    contributors.orderedStream().forEach(contributor -> state.putAll(contributor.getState()));
    return state;
  }
}
