// Stand-in for the host's support zip request: what the UI asks for, as JSON.
package org.sonatype.nexus.common.log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportZipGeneratorRequest
{
  private String hostname;

  public String getHostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }
}
