// Stand-in for the host's application version: the running version and its build time, from settings.
package org.sonatype.nexus.common.app;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Value;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class ApplicationVersion
{
  private final String version;

  private final String buildTimestamp;

  /**
   * @param buildTimestamp yyyy-MM-dd'T'HH:mm:ss; when not set, the time the node started
   */
  @Inject
  public ApplicationVersion(
      @Value("${nexus.app.version:3.77.0-01}") final String version,
      @Value("${nexus.app.buildTimestamp:}") final String buildTimestamp)
  {
    this.version = checkNotNull(version);
    this.buildTimestamp = buildTimestamp == null || buildTimestamp.isEmpty()
        ? LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
        : buildTimestamp;
  }

  public String getVersion() {
    return version;
  }

  public String getBuildTimestamp() {
    return buildTimestamp;
  }
}
