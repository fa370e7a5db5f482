/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package com.telralix.nexus.distributed.internal.search.sql.index;

public class ComponentNotFoundException
    extends RuntimeException
{
  public ComponentNotFoundException(final String msg) {
    super(msg);
  }
}
