// Stand-in for the host's transaction marker. Not woven: each DAO call already runs in its own committed session.
package org.sonatype.nexus.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional
{
  Class<? extends Throwable>[] retryOn() default {};

  TransactionIsolation isolation() default TransactionIsolation.READ_COMMITTED;
}
