// Stand-in for the host's base class of node access implementations: a lifecycle the node starts first.
package org.sonatype.nexus.common.node;

import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

public abstract class NodeAccessSupport
    extends StateGuardLifecycleSupport
    implements NodeAccess
{
}
