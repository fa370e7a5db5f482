/*
 * Around closure that runs the saveAssets body of SearchStore on a captured raw Collection and
 * returns null, as the body has no result.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchStore$AjcClosure19 extends AroundClosure {

  public SearchStore$AjcClosure19(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Slot order must be store, collection, join point.
    SearchStore.saveAssets_aroundBody18((SearchStore) state[0], (Collection) state[1], (JoinPoint) state[2]);
    return null;
  }
}
