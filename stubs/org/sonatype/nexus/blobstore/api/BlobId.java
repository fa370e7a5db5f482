// Stand-in for the host's blob id: direct-path blobs are "path$<blob name>", other blobs a random id.
package org.sonatype.nexus.blobstore.api;

import static com.google.common.base.Preconditions.checkNotNull;

public class BlobId
{
  private final String id;

  public BlobId(final String id) {
    this.id = checkNotNull(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobId && id.equals(((BlobId) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
