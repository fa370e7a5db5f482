package com.telralix.nexus.distributed.internal.freeze;

import org.sonatype.nexus.common.event.EventWithSource;

/**
 * Freeze requests updated event.
 */
public class FreezeRequestsChangedEvent
    extends EventWithSource
{
}
