/*
 * Immutable event whose two flags, whether a licence is installed and whether it is valid, are
 * fixed in the constructor.
 */
package com.telralix.nexus.licensing.ext;

/**
 * Posted when the node's licence changed.
 */
public class LicenseChangedEvent
{
  private final boolean licenseInstalled;

  private final boolean licenseValid;

  public LicenseChangedEvent(final boolean licenseInstalled, final boolean licenseValid) {
    this.licenseInstalled = licenseInstalled;
    this.licenseValid = licenseValid;
  }

  public boolean isLicenseInstalled() {
    return licenseInstalled;
  }

  public boolean isLicenseValid() {
    return licenseValid;
  }
}
