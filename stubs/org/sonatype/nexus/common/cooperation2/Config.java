// Stand-in for the host's cooperation configuration; the callers only hand it on.
package org.sonatype.nexus.common.cooperation2;

public class Config
{
}
