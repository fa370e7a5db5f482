/*
 * JSON request body for the modal endpoint, carrying whether the marketing modal was closed; the
 * boxed field stays null if omitted.
 */
package com.telralix.nexus.distributed.internal;

public class UpgradeModalStateApiRequest {
  private Boolean zeroDowntimeMarketingModalClosed;

  public Boolean getZeroDowntimeMarketingModalClosed() {
    return zeroDowntimeMarketingModalClosed;
  }

  public void setZeroDowntimeMarketingModalClosed(final Boolean zeroDowntimeMarketingModalClosed) {
    this.zeroDowntimeMarketingModalClosed = zeroDowntimeMarketingModalClosed;
  }
}
