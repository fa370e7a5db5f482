/*
 * A marker event with no fields beyond the source it inherits from EventWithSource.
 */
package com.telralix.nexus.distributed.event;

import org.sonatype.nexus.common.event.EventWithSource;

public class DistributedUpgradeVersionRequestEvent
    extends EventWithSource
{
}
