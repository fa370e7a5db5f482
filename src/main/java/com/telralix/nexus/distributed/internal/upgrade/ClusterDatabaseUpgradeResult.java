/*
 * Holds the outcome of a cluster database upgrade: a message, a success flag and, for failures
 * only, whether the failure is recoverable. The one-argument constructor marks success, and the
 * two-argument constructor marks failure and records recoverability. The no-argument constructor
 * and setters allow an instance to be filled in field by field.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Exposes state related to database upgrade completion.
 */
public class ClusterDatabaseUpgradeResult {

  private String message;

  /**
   * Boxed so it stays null for successful results; only the failure constructor or setRecoverable
   * assigns it.
   */
  private Boolean recoverable;

  private boolean successful;

  private ClusterDatabaseUpgradeResult() {
  }

  public ClusterDatabaseUpgradeResult(final String message) {
    this.message = checkNotNull(message);
    this.successful = true;
  }

  public ClusterDatabaseUpgradeResult(final String message, final boolean recoverable) {
    this.message = checkNotNull(message);
    this.successful = false;
    this.recoverable = recoverable;
  }

  public String getMessage() {
    return message;
  }

  @JsonIgnore
  public boolean isError() {
    // Marked JsonIgnore so Jackson does not write this derived value as a separate property next
    // to successful.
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

  public void setRecoverable(final Boolean recoverable) {
    this.recoverable = recoverable;
  }

  public void setSuccessful(final boolean successful) {
    this.successful = successful;
  }
}
