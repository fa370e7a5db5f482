/*
 * Around closure for getClusterId: run ignores its argument and calls the static body with the
 * instance and join point held in state.
 */
package com.telralix.nexus.distributed.internal;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EphemeralNodeAccess$AjcClosure3 extends AroundClosure {
  public EphemeralNodeAccess$AjcClosure3(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    return EphemeralNodeAccess.getClusterId_aroundBody2((EphemeralNodeAccess) state[0], (JoinPoint) state[1]);
  }
}
