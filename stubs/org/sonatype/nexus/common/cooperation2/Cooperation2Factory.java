// Stand-in for the host's cooperation factory.
package org.sonatype.nexus.common.cooperation2;

public interface Cooperation2Factory
{
  Builder configure();

  interface Builder
  {
    Cooperation2 build(String id);
  }
}
