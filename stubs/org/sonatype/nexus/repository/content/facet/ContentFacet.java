// Stand-in for the host's content facet: the repository's attributes.
package org.sonatype.nexus.repository.content.facet;

import java.util.HashMap;
import java.util.Map;

public class ContentFacet
{
  private final Map<String, Object> attributes = new HashMap<>();

  public Map<String, Object> attributes() {
    return attributes;
  }

  public ContentFacet withAttribute(final String key, final Object value) {
    attributes.put(key, value);
    return this;
  }
}
