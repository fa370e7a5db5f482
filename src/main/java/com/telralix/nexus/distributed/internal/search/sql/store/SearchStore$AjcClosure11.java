/*
 * Around closure that runs the deleteAllSearchAssets body of SearchStore from its captured state
 * and returns the boolean outcome as an Object.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchStore$AjcClosure11 extends AroundClosure {

  public SearchStore$AjcClosure11(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // State order is store, Integer, String, join point; Conversions.booleanObject boxes the
    // primitive result because run must return Object.
    return Conversions.booleanObject(SearchStore.deleteAllSearchAssets_aroundBody10((SearchStore) state[0], (Integer) state[1], (String) state[2], (JoinPoint) state[3]));
  }
}
