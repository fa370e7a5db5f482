// Stand-in for the host's task configuration: a scheduled task's id, type id and name.
package org.sonatype.nexus.scheduling;

public class TaskConfiguration
{
  private String id;

  private String typeId;

  private String name;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getTypeId() {
    return typeId;
  }

  public void setTypeId(final String typeId) {
    this.typeId = typeId;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
