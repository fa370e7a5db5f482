/*
 * JSON request body for the modal-state PUT, carrying one nullable Boolean that says whether the
 * zero-downtime marketing modal was closed.
 */
package com.telralix.nexus.distributed.internal.upgrade.ui;

public class UpgradeModalStateApiRequest
{
  private Boolean zeroDowntimeMarketingModalClosed;
  
  public Boolean getZeroDowntimeMarketingModalClosed() {
    return zeroDowntimeMarketingModalClosed;
  }
  
  public void setZeroDowntimeMarketingModalClosed(final Boolean zeroDowntimeMarketingModalClosed) {
    this.zeroDowntimeMarketingModalClosed = zeroDowntimeMarketingModalClosed;
  }
}
