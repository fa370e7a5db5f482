/*
 * Around closure that runs the searchComponents body of SearchStore with seven captured values and
 * returns its result unchanged.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import com.telralix.nexus.distributed.internal.search.sql.query.SqlSearchQueryConditionGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.sonatype.nexus.repository.search.SortDirection;

public class SearchStore$AjcClosure13 extends AroundClosure {

  public SearchStore$AjcClosure13(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Slots 1 and 2 hold boxed numbers that Conversions.intValue unwraps to int; the others are
    // cast as store, condition group, String, SortDirection and join point, so the array must be
    // filled in exactly this order.
    return SearchStore.searchComponents_aroundBody12((SearchStore) state[0], Conversions.intValue(state[1]), Conversions.intValue(state[2]), (SqlSearchQueryConditionGroup) state[3], (String) state[4], (SortDirection) state[5], (JoinPoint) state[6]);
  }
}
