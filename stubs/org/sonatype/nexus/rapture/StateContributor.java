// Stand-in for the host's UI state contributor: gives entries of the state sent to the UI.
package org.sonatype.nexus.rapture;

import java.util.Map;

public interface StateContributor
{
  Map<String, Object> getState();
}
