// Stand-in for the node's data store as a freezable: it logs being frozen and unfrozen.
package org.sonatype.nexus.common.app;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Singleton
public class DataStoreFreezable
    extends ComponentSupport
    implements Freezable
{
  @Override
  public void freeze() {
    log.info("Data store frozen");
  }

  @Override
  public void unfreeze() {
    log.info("Data store unfrozen");
  }
}
