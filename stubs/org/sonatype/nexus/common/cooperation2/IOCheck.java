// Stand-in for the host's cooperation check function: finds a result that another caller already made.
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;
import java.util.Optional;

@FunctionalInterface
public interface IOCheck<T>
{
  Optional<T> check() throws IOException;
}
