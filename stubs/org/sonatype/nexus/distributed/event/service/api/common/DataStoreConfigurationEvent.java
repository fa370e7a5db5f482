// Stand-in for the host's event that carries a data store's configuration to the other nodes.
package org.sonatype.nexus.distributed.event.service.api.common;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.sonatype.nexus.common.event.EventWithSource;

public class DataStoreConfigurationEvent
    extends EventWithSource
{
  private final String configurationName;

  private final String type;

  private final String source;

  private final Map<String, String> attributes;

  @JsonCreator
  public DataStoreConfigurationEvent(
      @JsonProperty("configurationName") final String configurationName,
      @JsonProperty("type") final String type,
      @JsonProperty("source") final String source,
      @JsonProperty("attributes") final Map<String, String> attributes)
  {
    this.configurationName = configurationName;
    this.type = type;
    this.source = source;
    this.attributes = attributes;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public String getType() {
    return type;
  }

  public String getSource() {
    return source;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }
}
