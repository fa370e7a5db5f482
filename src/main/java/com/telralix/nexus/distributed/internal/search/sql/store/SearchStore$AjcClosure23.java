/*
 * Around closure that runs the repositoryNeedsReindex body of SearchStore for a captured String
 * and returns the boolean answer boxed.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchStore$AjcClosure23 extends AroundClosure {

  public SearchStore$AjcClosure23(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Conversions.booleanObject wraps the primitive so it fits the Object return; slots are store,
    // String, join point.
    return Conversions.booleanObject(SearchStore.repositoryNeedsReindex_aroundBody22((SearchStore) state[0], (String) state[1], (JoinPoint) state[2]));
  }
}
