/*
 * Checked exception whose message the REST resource returns as a 400 body.
 */
package com.telralix.nexus.distributed.internal.upgrade;

public class UpgradeRequestException
    extends Exception
{
  public UpgradeRequestException(final String message) {
    super(message);
  }
}
