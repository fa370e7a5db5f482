// Stand-in for the host's default download service: a local folder nexus.downloads.dir, read back with an auth ticket.
package org.sonatype.nexus.common.wonderland;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

@Named
@Singleton
@Qualifier("default")
public class DefaultDownloadService
    extends ComponentSupport
    implements DownloadService
{
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  private final Path downloadsDir;

  private final AuthTicketService authTicketService;

  private final AtomicLong counter = new AtomicLong();

  @Inject
  public DefaultDownloadService(
      @Value("${nexus.downloads.dir:./node-data/downloads}") final String downloadsDir,
      final AuthTicketService authTicketService)
  {
    this.downloadsDir = Paths.get(downloadsDir).toAbsolutePath().normalize();
    this.authTicketService = checkNotNull(authTicketService);
  }

  @Override
  public Download get(final String name, final String authTicket) throws IOException {
    if (!authTicketService.redeemTicket(authTicket)) {
      throw new IllegalArgumentException("Invalid authentication ticket");
    }
    Path file = resolve(name);
    if (!Files.isRegularFile(file)) {
      return null;
    }
    return new Download(Files.size(file), Files.newInputStream(file));
  }

  @Override
  public String move(final File source, final String name) throws IOException {
    Path target = resolve(name);
    Files.createDirectories(downloadsDir);
    Files.move(source.toPath(), target, REPLACE_EXISTING);
    log.debug("Moved {} to {}", source, target);
    return target.toString();
  }

  @Override
  public String uniqueName(final String prefix) {
    return prefix + LocalDateTime.now().format(TIMESTAMP) + "-" + counter.incrementAndGet();
  }

  private Path resolve(final String name) {
    Path file = downloadsDir.resolve(name).normalize();
    checkArgument(downloadsDir.equals(file.getParent()), "Invalid download name: %s", name);
    return file;
  }
}
