// Stand-in for the host's system check result of one node.
package org.sonatype.nexus.systemchecks;

import java.util.Map;

public record NodeSystemCheckResult(String nodeId, String hostname, boolean healthy, Map<String, Object> result)
{
}
