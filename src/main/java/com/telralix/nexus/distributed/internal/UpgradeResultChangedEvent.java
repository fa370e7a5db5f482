/*
 * Event with no fields; UpgradeStateContributor clears its progress cache when it receives one.
 */
package com.telralix.nexus.distributed.internal;

import org.sonatype.nexus.common.event.EventWithSource;

public class UpgradeResultChangedEvent extends EventWithSource {
}
