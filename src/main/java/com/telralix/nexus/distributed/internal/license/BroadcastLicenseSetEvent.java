package com.telralix.nexus.distributed.internal.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.licensing.ext.LicenseSource;

import org.sonatype.nexus.common.event.EventWithSource;

/**
 * A broadcasted event delivered from external systems
 * to alert this node a license was installed on another node in the cluster
 */
public class BroadcastLicenseSetEvent
extends EventWithSource
{
private final LicenseSource source;

/**
 * Jackson rebuilds the event from the "source" property, so a copy replicated to another node
 * keeps the original license source.
 */
@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
public BroadcastLicenseSetEvent(final @JsonProperty("source") LicenseSource source) {
  this.source = source;
}

public LicenseSource getSource() {
  return source;
}
}
