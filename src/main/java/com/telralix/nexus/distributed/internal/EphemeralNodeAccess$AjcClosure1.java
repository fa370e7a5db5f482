/*
 * Around closure for getId: run ignores its argument and calls the static body with the instance
 * and join point held in state.
 */
package com.telralix.nexus.distributed.internal;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EphemeralNodeAccess$AjcClosure1 extends AroundClosure {
  public EphemeralNodeAccess$AjcClosure1(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    return EphemeralNodeAccess.getId_aroundBody0((EphemeralNodeAccess) state[0], (JoinPoint) state[1]);
  }
}
