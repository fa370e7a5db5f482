/*
 * Holds one cluster event as strings: source node, type and payload text. The numeric eventId
 * serves as the continuation token, so a paged read resumes after the last row returned.
 */
package com.telralix.nexus.distributed.event;

import org.sonatype.nexus.common.entity.ContinuationAware;

/**
 * DistributedEvent Data Object
 */
public class DistributedEventData
    implements ContinuationAware
{
  Integer eventId;

  private String sourceNode;

  private String eventType;

  private String eventData;

  public String getEventData() {
    return eventData;
  }

  public String getEventType() {
    return eventType;
  }

  public String getSourceNode() {
    return sourceNode;
  }

  @Override
  public String nextContinuationToken() {
    // If eventId is unset, unboxing it here throws NullPointerException.
    return Integer.toString(eventId);
  }

  public void setEventData(final String eventData) {
    this.eventData = eventData;
  }

  public void setEventType(final String eventType) {
    this.eventType = eventType;
  }

  public void setSourceNode(final String sourceNode) {
    this.sourceNode = sourceNode;
  }
}
