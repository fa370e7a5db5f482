/*
 * Around closure that runs the save body of SearchStore with the store, record and join point it
 * was built with.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchStore$AjcClosure1 extends AroundClosure {

  public SearchStore$AjcClosure1(Object[] args) {
    // AroundClosure keeps this array as its state field, which run reads back instead of its own
    // argument.
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    SearchStore.save_aroundBody0((SearchStore) state[0], (SearchRecordData) state[1], (JoinPoint) state[2]);
    // save yields no value, so run hands null back.
    return null;
  }
}
