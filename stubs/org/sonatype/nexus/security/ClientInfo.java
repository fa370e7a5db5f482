// Stand-in for the host's client info: who made the current request and from where.
package org.sonatype.nexus.security;

import javax.annotation.Nullable;

public class ClientInfo
{
  private final String userid;

  private final String remoteIP;

  public ClientInfo(@Nullable final String userid, @Nullable final String remoteIP) {
    this.userid = userid;
    this.remoteIP = remoteIP;
  }

  @Nullable
  public String getUserid() {
    return userid;
  }

  @Nullable
  public String getRemoteIP() {
    return remoteIP;
  }
}
