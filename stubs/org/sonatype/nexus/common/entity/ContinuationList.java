// Stand-in for the host's page implementation: its next token is the last element's token.
package org.sonatype.nexus.common.entity;

import java.util.ArrayList;
import java.util.Collection;

public class ContinuationList<T>
    extends ArrayList<T>
    implements Continuation<T>
{
  public ContinuationList(final Collection<? extends T> elements) {
    super(elements);
  }

  @Override
  public String nextContinuationToken() {
    if (!isEmpty() && get(size() - 1) instanceof ContinuationAware last) {
      return last.nextContinuationToken();
    }
    return null;
  }
}
