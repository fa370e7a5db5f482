// Stand-in for the host's page of results: a collection that gives the token of the next page.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

public interface Continuation<T>
    extends Collection<T>
{
  String nextContinuationToken();
}
