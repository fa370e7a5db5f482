/*
 * Around closure for time: run calls the static body with the store and join point kept in state.
 */
package com.telralix.nexus.distributed.internal.clock;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClockStore$AjcClosure1 extends AroundClosure {
  public ClockStore$AjcClosure1(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    return ClockStore.time_aroundBody0((ClockStore) state[0], (JoinPoint) state[1]);
  }
}
