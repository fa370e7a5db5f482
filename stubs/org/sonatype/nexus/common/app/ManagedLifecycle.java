// Stand-in for the host's lifecycle marker: the node starts marked beans phase by phase.
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  Phase phase();

  enum Phase
  {
    STORAGE, UPGRADE, SCHEMAS, SERVICES, TASKS
  }
}
