/*
 * Immutable pair, fixed at construction, that lets listeners tell a licence the user installed
 * from one taken from the cache.
 */
package com.telralix.nexus.licensing.ext;

/**
 * A {@link LicenseChangedEvent} with the source of the licence.
 */
public class LicenseChangedWrapperEvent
{
  private final LicenseSource licenseSource;

  private final LicenseChangedEvent licenseChangedEvent;

  public LicenseChangedWrapperEvent(final LicenseSource licenseSource, final LicenseChangedEvent licenseChangedEvent) {
    this.licenseSource = licenseSource;
    this.licenseChangedEvent = licenseChangedEvent;
  }

  public LicenseSource getLicenseSource() {
    return licenseSource;
  }

  public LicenseChangedEvent getLicenseChangedEvent() {
    return licenseChangedEvent;
  }
}
