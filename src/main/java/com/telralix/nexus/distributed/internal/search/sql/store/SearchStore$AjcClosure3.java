/*
 * Around closure that runs the delete body of SearchStore with two captured Integers and a String,
 * returning null afterwards.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SearchStore$AjcClosure3 extends AroundClosure {

  public SearchStore$AjcClosure3(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Slot order is store, Integer, Integer, String, join point; a mismatch throws
    // ClassCastException.
    SearchStore.delete_aroundBody2((SearchStore) state[0], (Integer) state[1], (Integer) state[2], (String) state[3], (JoinPoint) state[4]);
    return null;
  }
}
