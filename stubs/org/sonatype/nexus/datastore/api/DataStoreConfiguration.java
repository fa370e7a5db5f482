// Stand-in for the host's data store configuration: name, type, source and attributes of a data store.
package org.sonatype.nexus.datastore.api;

import java.util.Map;

public class DataStoreConfiguration
{
  private String name;

  private String type;

  private String source;

  private Map<String, String> attributes;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, String> attributes) {
    this.attributes = attributes;
  }

  @Override
  public String toString() {
    // attribute values may hold secrets, so only their keys are shown
    return getClass().getSimpleName() + "{name='" + name + "', type='" + type + "', source='" + source
        + "', attributes=" + (attributes == null ? null : attributes.keySet()) + "}";
  }
}
