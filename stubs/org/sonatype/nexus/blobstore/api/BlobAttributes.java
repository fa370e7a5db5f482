// Stand-in for the host's blob attributes: the headers a blob was created with.
package org.sonatype.nexus.blobstore.api;

import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class BlobAttributes
{
  private final Map<String, String> headers;

  public BlobAttributes(final Map<String, String> headers) {
    this.headers = checkNotNull(headers);
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
