// Stand-in for the host's node identity and cluster membership view.
package org.sonatype.nexus.common.node;

import java.util.Map;
import java.util.Set;

public interface NodeAccess
{
  String getId();

  boolean isClustered();

  String getClusterId();

  boolean isOldestNode();

  Set<String> getMemberIds();

  Map<String, String> getMemberAliases();
}
