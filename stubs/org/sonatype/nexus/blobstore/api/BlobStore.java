// Stand-in for the host's blob store: creates, lists, reads and deletes blobs with their headers.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.stream.Stream;

public interface BlobStore
{
  String BLOB_NAME_HEADER = "BlobStore.blob-name";

  String CREATED_BY_HEADER = "BlobStore.created-by";

  /**
   * A blob created with this header set to "true" is stored under its blob name and gets the id
   * "path$<blob name>".
   */
  String DIRECT_PATH_HEADER = "BlobStore.direct-path";

  Blob create(InputStream in, Map<String, String> headers) throws IOException;

  /**
   * @return null if no such blob exists
   */
  Blob get(BlobId id);

  /**
   * @return null if no such blob exists
   */
  BlobAttributes getBlobAttributes(BlobId id);

  boolean deleteHard(BlobId id) throws IOException;

  /**
   * Ids of the direct-path blobs whose blob name starts with "<prefix>/".
   */
  Stream<BlobId> getDirectPathBlobIdStream(String prefix);

  BlobStoreConfiguration getBlobStoreConfiguration();
}
