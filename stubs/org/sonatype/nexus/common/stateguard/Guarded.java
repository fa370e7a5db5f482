// Stand-in for the host's state guard marker: names the states in which a method may be called.
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Guarded
{
  String[] by();
}
