package com.telralix.nexus.licensing.ext;

import java.io.IOException;
import java.io.InputStream;

import org.sonatype.licensing.product.ProductLicenseKey;

/**
 * The host's licence manager: reads and installs the node's licence.
 */
public interface LicenseManager
{
  byte[] getLicenseFile();

  ProductLicenseKey getLicenseDetails(InputStream license) throws IOException;

  ProductLicenseKey getLicenseDetails();

  void installLicense(byte[] license, LicenseSource source) throws IOException;
}
