// Stand-in for the host's choice of cooperation factory.
package org.sonatype.nexus.common.cooperation2;

public interface Cooperation2Selector
{
  Cooperation2Factory select();
}
