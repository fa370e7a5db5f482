// Stand-in for the host's blob: headers, size and content of one blob in a file-system blob store.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class Blob
{
  private final BlobId id;

  private final Map<String, String> headers;

  private final Path content;

  public Blob(final BlobId id, final Map<String, String> headers, final Path content) {
    this.id = checkNotNull(id);
    this.headers = checkNotNull(headers);
    this.content = checkNotNull(content);
  }

  public BlobId getId() {
    return id;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Gives the size only, read from the file on each call; the host's metrics also carry creation
   * time and SHA-1.
   */
  public BlobMetrics getMetrics() {
    return new BlobMetrics(content.toFile().length());
  }

  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(content);
  }
}
