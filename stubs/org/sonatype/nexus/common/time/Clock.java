// Stand-in for the host's cluster clock.
package org.sonatype.nexus.common.time;

import java.time.OffsetDateTime;

public interface Clock
{
  OffsetDateTime clusterTime();
}
