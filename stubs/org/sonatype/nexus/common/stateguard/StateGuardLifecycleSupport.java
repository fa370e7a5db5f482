// Stand-in for the host's state-guarded lifecycle base class: the same start/stop contract as LifecycleSupport.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.lifecycle.LifecycleSupport;

public class StateGuardLifecycleSupport
    extends LifecycleSupport
{
}
