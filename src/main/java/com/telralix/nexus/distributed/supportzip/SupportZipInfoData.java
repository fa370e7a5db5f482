/*
 * Holds one node's support zip record: the node and host it belongs to, its Status, a reference to
 * the stored zip and when it last changed. The two-argument constructor starts a record as
 * NOT_CREATED with no blob or timestamp, and the setters then update it. The numeric id has no
 * accessor; it is read only to build the continuation token for paged reads. lastUpdated goes
 * through its own JSON serializer and deserializer.
 */
package com.telralix.nexus.distributed.supportzip;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.telralix.nexus.distributed.internal.supportzip.util.OffsetDateTimeDeserializer;
import com.telralix.nexus.distributed.internal.supportzip.util.OffsetDateTimeSerializer;

import java.time.OffsetDateTime;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.ContinuationAware;

public class SupportZipInfoData
    implements ContinuationAware
{
  Integer supportZipId;

  @Nullable
  private String nodeId;

  private String hostname;

  private Status status;

  @Nullable
  private String blobRef;

  @JsonSerialize(using = OffsetDateTimeSerializer.class)
  @JsonDeserialize(using = OffsetDateTimeDeserializer.class)
  private OffsetDateTime lastUpdated;
  
  /**
   * Leaves every field null, status included, so callers must set each field they need.
   */
  public SupportZipInfoData() {

  }

  /**
   * blobRef and lastUpdated stay null until a zip is actually produced and recorded.
   */
  public SupportZipInfoData(final String nodeId, final String hostname) {
    this.nodeId = nodeId;
    this.hostname = hostname;
    this.status = Status.NOT_CREATED;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(final Status status) {
    this.status = status;
  }

  public String getBlobRef() {
    return blobRef;
  }

  public void setBlobRef(final String blobRef) {
    this.blobRef = blobRef;
  }

  public OffsetDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(final OffsetDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  @Override
  public String nextContinuationToken() {
    // Needs supportZipId to be set, because unboxing a null Integer throws; an id of 42 gives the
    // token "42".
    return Integer.toString(supportZipId);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "{supportZipId=" + supportZipId
        + ", nodeId='" + nodeId + '\''
        + ", hostname='" + hostname + '\''
        + ", status=" + status
        + ", blobRef='" + blobRef + '\''
        + ", lastUpdated=" + lastUpdated
        + '}';
  }
}
