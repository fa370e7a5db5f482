// Stand-in for the host's read-only mode service.
package org.sonatype.nexus.common.app;

import java.util.List;

public interface FreezeService
{
  void requestFreeze(String reason);

  void cancelFreeze();

  void taskRequestFreeze(String token, String reason);

  void taskCancelFreeze(String token);

  List<FreezeRequest> cancelAllFreezeRequests();

  List<FreezeRequest> currentFreezeRequests();

  boolean isFrozen();

  void checkReadable(String errorMessage);

  void checkWritable(String errorMessage);
}
