// Stand-in for the host's key-value entry: a key, its value type and the value.
package org.sonatype.nexus.kv;

import com.fasterxml.jackson.databind.ObjectMapper;

public class NexusKeyValue
{
  private String key;

  private ValueType type;

  private Object value;

  public NexusKeyValue() {
  }

  public NexusKeyValue(final String key, final ValueType type, final Object value) {
    this.key = key;
    this.type = type;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public ValueType getType() {
    return type;
  }

  public void setType(final ValueType type) {
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(final Object value) {
    this.value = value;
  }

  /**
   * A value read from the store is its JSON tree (maps, lists, scalars); the caller's mapper turns it into the type.
   */
  public <T> T getAsObject(final ObjectMapper mapper, final Class<T> objectType) {
    if (objectType.isInstance(value)) {
      return objectType.cast(value);
    }
    return mapper.convertValue(value, objectType);
  }

  public Boolean getAsBoolean() {
    return (Boolean) value;
  }
}
