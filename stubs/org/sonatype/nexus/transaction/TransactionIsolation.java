// Stand-in for the host's transaction isolation levels.
package org.sonatype.nexus.transaction;

public enum TransactionIsolation
{
  READ_COMMITTED, SERIALIZABLE
}
