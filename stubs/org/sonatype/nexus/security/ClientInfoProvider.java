// Stand-in for the host's client info provider: the client info of the request the current thread serves.
package org.sonatype.nexus.security;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import javax.annotation.Nullable;

@Named
@Singleton
public class ClientInfoProvider
{
  private static final ThreadLocal<ClientInfo> CURRENT = new ThreadLocal<>();

  /**
   * Set by the node's HTTP filter for each request (null when the request is done).
   */
  public static void setCurrentThreadClientInfo(@Nullable final ClientInfo clientInfo) {
    if (clientInfo == null) {
      CURRENT.remove();
    }
    else {
      CURRENT.set(clientInfo);
    }
  }

  @Nullable
  public ClientInfo getCurrentThreadClientInfo() {
    return CURRENT.get();
  }
}
