// Stand-in for the host's node heartbeat: node info, host name and the database time of the beat.
package org.sonatype.nexus.node.datastore;

import java.time.OffsetDateTime;
import java.util.Map;

public record NodeHeartbeat(Map<String, Object> nodeInfo, String hostname, OffsetDateTime heartbeatTime)
{
}
