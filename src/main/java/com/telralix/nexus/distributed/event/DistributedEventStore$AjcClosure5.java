/*
 * An AspectJ around-closure for cleanupOldEvents keeps the store, the age in minutes and the join
 * point. It calls the static cleanup body and returns null.
 */
package com.telralix.nexus.distributed.event;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DistributedEventStore$AjcClosure5 extends AroundClosure {
  public DistributedEventStore$AjcClosure5( Object[] closureState) {
    super(closureState);
  }

  public Object run(Object[] args) {
    Object target = state[0];
    int minutesAgo = Conversions.intValue(state[1]);
    JoinPoint joinPoint = (JoinPoint) state[2];
    DistributedEventStore.cleanupOldEvents_aroundBody4((DistributedEventStore) target, minutesAgo, joinPoint);
     return null;
  }
}
