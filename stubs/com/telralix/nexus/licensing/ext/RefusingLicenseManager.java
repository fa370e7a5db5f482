// Stand-in for the host's licence manager: it holds no licence and refuses every licence it is given.
package com.telralix.nexus.licensing.ext;

import java.io.IOException;
import java.io.InputStream;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.licensing.product.ProductLicenseKey;

@Named
@Singleton
public class RefusingLicenseManager
    implements LicenseManager
{
  @Override
  public byte[] getLicenseFile() {
    return null;
  }

  @Override
  public ProductLicenseKey getLicenseDetails(final InputStream license) throws IOException {
    throw new IOException("Licence refused");
  }

  @Override
  public ProductLicenseKey getLicenseDetails() {
    return null;
  }

  @Override
  public void installLicense(final byte[] license, final LicenseSource source) throws IOException {
    throw new IOException("Licence refused");
  }
}
