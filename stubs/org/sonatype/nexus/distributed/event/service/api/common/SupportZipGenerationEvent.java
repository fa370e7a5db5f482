// Stand-in for the host's event that asks one node of the cluster to generate its support zip.
package org.sonatype.nexus.distributed.event.service.api.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.sonatype.nexus.common.event.EventWithSource;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;

public class SupportZipGenerationEvent
    extends EventWithSource
{
  private final String recipientNodeId;

  private final SupportZipGeneratorRequest request;

  @JsonCreator
  public SupportZipGenerationEvent(
      @JsonProperty("recipientNodeId") final String recipientNodeId,
      @JsonProperty("request") final SupportZipGeneratorRequest request)
  {
    this.recipientNodeId = recipientNodeId;
    this.request = request;
  }

  public String getRecipientNodeId() {
    return recipientNodeId;
  }

  public SupportZipGeneratorRequest getRequest() {
    return request;
  }
}
