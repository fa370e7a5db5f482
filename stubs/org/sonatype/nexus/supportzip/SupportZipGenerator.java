// Stand-in for the host's support zip generator: zips this node's facts and hands the zip to the primary download service.
package org.sonatype.nexus.supportzip;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.wonderland.DownloadService;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class SupportZipGenerator
    extends ComponentSupport
{
  private static final String[] SYSTEM_PROPERTIES = {"java.version", "java.vendor", "os.name", "os.version", "os.arch"};

  private final DownloadService downloadService;

  private final NodeAccess nodeAccess;

  @Inject
  public SupportZipGenerator(final DownloadService downloadService, final NodeAccess nodeAccess) {
    this.downloadService = checkNotNull(downloadService);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  /**
   * @return the zip's download name, or null if it could not be made
   */
  public Result generate(final SupportZipGeneratorRequest request, final String prefix) {
    Path file = null;
    try {
      file = Files.createTempFile("support-", ".zip");
      writeZip(request, file);
      String name = downloadService.uniqueName(prefix) + ".zip";
      downloadService.move(file.toFile(), name);
      log.info("Support zip {} generated", name);
      return new Result(name);
    }
    catch (Exception e) {
      log.warn("Could not generate support zip", e);
      try {
        if (file != null) {
          Files.deleteIfExists(file);
        }
      }
      catch (IOException ignored) {
        // nothing more to do
      }
      return null;
    }
  }

  /**
   * This stub writes only a node.properties entry with the node id, host names, the time and five
   * Java and OS properties, and uses nothing from the request but its hostname, unlike the host's
   * generator, which packs the contents the request selects.
   */
  private void writeZip(final SupportZipGeneratorRequest request, final Path file) throws IOException {
    Properties facts = new Properties();
    facts.setProperty("nodeId", nodeAccess.getId());
    facts.setProperty("hostname", InetAddress.getLocalHost().getHostName());
    if (request.getHostname() != null) {
      facts.setProperty("requestedHostname", request.getHostname());
    }
    facts.setProperty("generated", OffsetDateTime.now().toString());
    for (String key : SYSTEM_PROPERTIES) {
      facts.setProperty(key, System.getProperty(key, ""));
    }

    try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("node.properties"));
      facts.store(zip, "Support zip of node " + nodeAccess.getId());
      zip.closeEntry();
    }
  }

  public static class Result
  {
    private final String filename;

    public Result(final String filename) {
      this.filename = checkNotNull(filename);
    }

    public String getFilename() {
      return filename;
    }
  }
}
