package com.telralix.nexus.distributed.internal.upgrade;

import org.sonatype.nexus.common.event.EventWithSource;

/**
 * Event indicating an upgrade result has been set/cleared.
 */
public class UpgradeResultChangedEvent extends EventWithSource {}
