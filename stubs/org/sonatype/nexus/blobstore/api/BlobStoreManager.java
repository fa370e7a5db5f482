// Stand-in for the host's blob store manager: one file blob store in the folder nexus.blobstore.dir, shared by the nodes of a cluster.
package org.sonatype.nexus.blobstore.api;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Value;

@Named
@Singleton
public class BlobStoreManager
    extends ComponentSupport
{
  private final List<BlobStore> blobStores;

  @Inject
  public BlobStoreManager(@Value("${nexus.blobstore.dir:./node-data/blobs/default}") final String blobStoreDir) {
    Path root = Paths.get(blobStoreDir).toAbsolutePath().normalize();
    // The store is named after its folder, e.g. "default".
    this.blobStores = List.of(new FileBlobStore(root.getFileName().toString(), root));
    log.info("Blob store {} in {}", root.getFileName(), root);
  }

  public Iterable<BlobStore> browse() {
    return blobStores;
  }
}
