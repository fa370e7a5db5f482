// Stand-in for the host's base of events that cross nodes: local until the node it came from is set.
package org.sonatype.nexus.common.event;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class EventWithSource
{
  private String remoteNodeId;

  @JsonIgnore
  public boolean isLocal() {
    return remoteNodeId == null;
  }

  @JsonIgnore
  public String getRemoteNodeId() {
    return remoteNodeId;
  }

  @JsonIgnore
  public void setRemoteNodeId(final String remoteNodeId) {
    this.remoteNodeId = remoteNodeId;
  }
}
