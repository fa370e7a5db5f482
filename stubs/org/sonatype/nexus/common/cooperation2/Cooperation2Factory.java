// Stand-in for the host's cooperation factory.
package org.sonatype.nexus.common.cooperation2;

public interface Cooperation2Factory
{
  Builder configure();

  interface Builder
  {
    /**
     * Off: no cluster-wide cooperation for what this builder builds (the default factory's local one is used).
     */
    Builder enabled(boolean enabled);

    Builder performWorkOnFail(boolean performWorkOnFail);

    Cooperation2 build(String id);
  }
}
