// Stand-in for the host's blob store configuration: only the store's name.
package org.sonatype.nexus.blobstore.api;

import static com.google.common.base.Preconditions.checkNotNull;

public class BlobStoreConfiguration
{
  private final String name;

  public BlobStoreConfiguration(final String name) {
    this.name = checkNotNull(name);
  }

  public String getName() {
    return name;
  }
}
