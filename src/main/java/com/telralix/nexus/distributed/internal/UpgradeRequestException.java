/*
 * Checked exception carrying a message; migrate returns that message as its 400 body.
 */
package com.telralix.nexus.distributed.internal;

public class UpgradeRequestException extends Exception {
  public UpgradeRequestException(final String message) {
    super(message);
  }
}
