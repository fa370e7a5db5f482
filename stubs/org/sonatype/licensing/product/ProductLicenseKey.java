// Stand-in for the host's licence details.
package org.sonatype.licensing.product;

import java.util.Date;

public interface ProductLicenseKey
{
  Date getEffectiveDate();

  Date getExpirationDate();
}
