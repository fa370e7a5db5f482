// Stand-in for the host's cluster id store: one id kept in the database, the same for every node.
package org.sonatype.nexus.node.datastore;

import java.util.UUID;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

@Named
@Singleton
public class NodeIdStore
    extends ConfigStoreSupport<NodeIdDAO>
{
  @Inject
  public NodeIdStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  public String getOrCreate() {
    String id = dao().get();
    if (id == null) {
      // the first node to insert wins; the others read its id
      dao().create(UUID.randomUUID().toString());
      id = dao().get();
      log.info("Cluster id {}", id);
    }
    return id;
  }
}
