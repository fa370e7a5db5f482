/*
 * An AspectJ around-closure for publishEvent keeps the target store, the event and the join point
 * in its state array. When run, it calls the static publish body with them and returns null,
 * because that method is void.
 */
package com.telralix.nexus.distributed.event;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DistributedEventStore$AjcClosure1 extends AroundClosure {
  public DistributedEventStore$AjcClosure1( Object[] closureState) {
    super(closureState);
  }

  public Object run(Object[] args) {
    Object target = state[0];
    DistributedEventData eventData = (DistributedEventData) state[1];
    JoinPoint joinPoint = (JoinPoint) state[2];
    DistributedEventStore.publishEvent_aroundBody0((DistributedEventStore) target, eventData, joinPoint);
     return null;
  }
}
