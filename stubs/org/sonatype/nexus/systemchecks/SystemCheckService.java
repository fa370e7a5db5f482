// Stand-in for the host's system check service: the check results of the cluster's nodes.
package org.sonatype.nexus.systemchecks;

import java.util.stream.Stream;

public interface SystemCheckService
{
  Stream<NodeSystemCheckResult> getResults();
}
