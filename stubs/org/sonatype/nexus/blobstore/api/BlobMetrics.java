// Stand-in for the host's blob metrics: the size of a blob's content.
package org.sonatype.nexus.blobstore.api;

public class BlobMetrics
{
  private final long contentSize;

  public BlobMetrics(final long contentSize) {
    this.contentSize = contentSize;
  }

  public long getContentSize() {
    return contentSize;
  }
}
