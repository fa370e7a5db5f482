// Stand-in for the host's default cooperation selector: the local cooperation factory.
package org.sonatype.nexus.common.cooperation2;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.cooperation2.datastore.DefaultCooperation2Factory;
import org.springframework.context.annotation.Primary;

@Named
@Singleton
@Primary
public class DefaultCooperation2Selector
    implements Cooperation2Selector
{
  private final Cooperation2Factory factory = new DefaultCooperation2Factory();

  @Override
  public Cooperation2Factory select() {
    return factory;
  }
}
