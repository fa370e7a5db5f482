/*
 * Around closure that runs the saveBatch body of SearchStore on a captured raw List, returning
 * null because the body yields nothing.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchStore$AjcClosure17 extends AroundClosure {

  public SearchStore$AjcClosure17(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Slot order must be store, list, join point, or a cast fails.
    SearchStore.saveBatch_aroundBody16((SearchStore) state[0], (List) state[1], (JoinPoint) state[2]);
    return null;
  }
}
