/*
 * Around closure that runs the saveAsset body of SearchStore for one captured SearchAssetRecord,
 * returning null since the body yields nothing.
 */
package com.telralix.nexus.distributed.internal.search.sql.store;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.sonatype.nexus.repository.search.sql.SearchAssetRecord;

public class SearchStore$AjcClosure21 extends AroundClosure {

  public SearchStore$AjcClosure21(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    // The state array must hold store, record and join point in this order for the casts to
    // succeed.
    SearchStore.saveAsset_aroundBody20((SearchStore) state[0], (SearchAssetRecord) state[1], (JoinPoint) state[2]);
    return null;
  }
}
