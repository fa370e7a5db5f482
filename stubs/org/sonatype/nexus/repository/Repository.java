// Stand-in for the host's repository: a name, a type and a content facet.
package org.sonatype.nexus.repository;

import org.sonatype.nexus.repository.content.facet.ContentFacet;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class Repository
{
  private final String name;

  private final Type type;

  private final ContentFacet contentFacet;

  public Repository(final String name, final Type type, final ContentFacet contentFacet) {
    this.name = checkNotNull(name);
    this.type = checkNotNull(type);
    this.contentFacet = checkNotNull(contentFacet);
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  /**
   * A missing facet throws IllegalArgumentException here, unlike Nexus, which throws
   * MissingFacetException.
   */
  public <F> F facet(final Class<F> facetType) {
    checkArgument(facetType.isInstance(contentFacet), "No facet %s", facetType);
    return facetType.cast(contentFacet);
  }
}
