/*
 * An AspectJ around-closure for readRemoteEvents keeps the store, node id, limit, token, start
 * time and join point in state slots 0 to 5. It passes them in that order to the static read body
 * and returns its continuation.
 */
package com.telralix.nexus.distributed.event;

import java.time.OffsetDateTime;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DistributedEventStore$AjcClosure3 extends AroundClosure {
  public DistributedEventStore$AjcClosure3( Object[] closureState) {
    super(closureState);
  }

  public Object run(Object[] args) {
    Object target = state[0];
    String nodeId = (String) state[1];
    // The limit sits boxed in the Object array, so Conversions unboxes it back to an int.
    int limit = Conversions.intValue(state[2]);
    String continuationToken = (String) state[3];
    OffsetDateTime nodeStartTime = (OffsetDateTime) state[4];
    JoinPoint joinPoint = (JoinPoint) state[5];
    return DistributedEventStore.readRemoteEvents_aroundBody2((DistributedEventStore) target, nodeId, limit, continuationToken, nodeStartTime, joinPoint);
  }
}
