/*
 * Values a support zip record's status takes; new records start as NOT_CREATED.
 */
package com.telralix.nexus.distributed.supportzip;

public enum Status
{
  CREATING,
  COMPLETED,
  FAILED,
  NODE_UNAVAILABLE,
  NOT_CREATED
}
