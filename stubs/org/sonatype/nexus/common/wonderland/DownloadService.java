// Stand-in for the host's download service: files kept under a unique name and read back with an auth ticket.
package org.sonatype.nexus.common.wonderland;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import static com.google.common.base.Preconditions.checkNotNull;

public interface DownloadService
{
  /**
   * @return null if there is no download with that name
   */
  Download get(String name, String authTicket) throws IOException;

  /**
   * Moves the file in under the name given.
   *
   * @return where the file is now kept
   */
  String move(File source, String name) throws IOException;

  /**
   * @return {@code <prefix><yyyyMMdd-HHmmss>-<n>}
   */
  String uniqueName(String prefix);

  class Download
  {
    private final long length;

    private final InputStream inputStream;

    public Download(final long length, final InputStream in) {
      this.length = length;
      this.inputStream = checkNotNull(in);
    }

    public long getLength() {
      return length;
    }

    public InputStream getInputStream() {
      return inputStream;
    }
  }
}
