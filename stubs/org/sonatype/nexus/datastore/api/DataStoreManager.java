// Stand-in for the host's data store manager: keeps the data store configurations of this node by name.
package org.sonatype.nexus.datastore.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Singleton
public class DataStoreManager
    extends ComponentSupport
{
  private final Map<String, DataStoreConfiguration> configurations = new ConcurrentHashMap<>();

  public void update(final DataStoreConfiguration configuration) {
    configurations.put(configuration.getName(), configuration);
    log.info("Updated data store configuration {}", configuration);
  }

  public Optional<DataStoreConfiguration> get(final String name) {
    return Optional.ofNullable(configurations.get(name));
  }
}
