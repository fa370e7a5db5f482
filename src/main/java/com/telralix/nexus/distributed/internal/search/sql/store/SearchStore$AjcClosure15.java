/*
 * Around closure that runs the count body of SearchStore for a captured condition group and
 * returns the count boxed.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import com.telralix.nexus.distributed.internal.search.sql.query.SqlSearchQueryConditionGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchStore$AjcClosure15 extends AroundClosure {

  public SearchStore$AjcClosure15(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // Conversions.longObject boxes the primitive long since run returns Object; state holds store,
    // condition group and join point in that order.
    return Conversions.longObject(SearchStore.count_aroundBody14((SearchStore) state[0], (SqlSearchQueryConditionGroup) state[1], (JoinPoint) state[2]));
  }
}
