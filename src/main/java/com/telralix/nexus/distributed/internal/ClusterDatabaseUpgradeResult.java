/*
 * Holds the outcome of a clustered upgrade attempt as a serializable bean. The message-only
 * constructor marks success and leaves recoverable null. The two-argument constructor marks
 * failure and records whether the attempt can be retried.
 */
package com.telralix.nexus.distributed.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * The result of an upgrade attempt.
 *
 */
public class ClusterDatabaseUpgradeResult
{
  private String message;

  /**
   * Boxed so that a successful result carries null here rather than a value.
   */
  private Boolean recoverable;

  private boolean successful;

  // needed for deserialization
  @SuppressWarnings("unused")
  private ClusterDatabaseUpgradeResult() { }

  public ClusterDatabaseUpgradeResult(final String message) {
    this.message = Preconditions.checkNotNull(message);
    this.successful = true;
  }

  public ClusterDatabaseUpgradeResult(final String message, final boolean recoverable) {
    this.message = Preconditions.checkNotNull(message);
    this.successful = false;
    this.recoverable = recoverable;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Kept out of JSON, so only successful is written and read back, not this derived inverse.
   */
  @JsonIgnore
  public boolean isError() {
    return !successful;
  }

  @Nullable
  public Boolean isRecoverable() {
    return recoverable;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public void setRecoverable(@Nullable final Boolean recoverable) {
    this.recoverable = recoverable;
  }

  public void setSuccessful(final boolean successful) {
    this.successful = successful;
  }
}
