/*
 * Around closure that runs the deleteAllForRepository body of SearchStore for a captured Integer
 * and String and returns the boolean result boxed.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchStore$AjcClosure9 extends AroundClosure {

  public SearchStore$AjcClosure9(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Slots are store, Integer, String, join point; Conversions.booleanObject turns the primitive
    // into an Object for run.
    return Conversions.booleanObject(SearchStore.deleteAllForRepository_aroundBody8((SearchStore) state[0], (Integer) state[1], (String) state[2], (JoinPoint) state[3]));
  }
}
