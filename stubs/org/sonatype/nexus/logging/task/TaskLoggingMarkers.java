// Stand-in for the host's task logging markers: marks log lines meant only for the audit log.
package org.sonatype.nexus.logging.task;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class TaskLoggingMarkers
{
  public static final Marker AUDIT_LOG_ONLY = MarkerFactory.getMarker("AUDIT_LOG_ONLY");

  private TaskLoggingMarkers() {
  }
}
