// Stand-in for the host's cooperation work function.
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;

@FunctionalInterface
public interface IOCall<T>
{
  T call() throws IOException;
}
