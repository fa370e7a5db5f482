// Stand-in for the host's cooperation: one caller per key does the work, the others join its result.
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;

public interface Cooperation2
{
  <RET> Builder<RET> on(IOCall<RET> workFunction);

  interface Builder<RET>
  {
    Builder<RET> checkFunction(IOCheck<RET> checkFunction);

    RET cooperate(String action) throws IOException;
  }
}
