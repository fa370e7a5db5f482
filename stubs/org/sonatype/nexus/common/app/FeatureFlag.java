// Stand-in for the host's feature flag marker; the node's Spring conditions decide what runs.
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PACKAGE, ElementType.TYPE})
public @interface FeatureFlag
{
  String name();

  boolean enabledByDefault() default false;
}
