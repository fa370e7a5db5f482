/*
 * Around closure that runs the deleteSearchAssets body of SearchStore with a captured Integer, raw
 * Set and String, then returns null.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchStore$AjcClosure7 extends AroundClosure {

  public SearchStore$AjcClosure7(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Casts expect store, Integer, Set, String and join point in slots zero through four.
    SearchStore.deleteSearchAssets_aroundBody6((SearchStore) state[0], (Integer) state[1], (Set) state[2], (String) state[3], (JoinPoint) state[4]);
    return null;
  }
}
