// Stand-in for the host's key-value type: how a stored value is kept.
package org.sonatype.nexus.kv;

public enum ValueType
{
  OBJECT, BOOLEAN
}
