/*
 * Moves generated files such as support zips into the first blob store the blob store manager
 * lists, so that in a clustered deployment any node can serve them rather than only the node that
 * wrote them. move() copies the file into that store with a name header built from a fixed prefix
 * and the given name, deletes the local file, and returns a path to the blob. get() redeems the
 * auth ticket and scans the direct-path blobs under the same prefix for a matching name header.
 * Both methods fall back to the delegate service when the node is not clustered or no blob store
 * exists, and both always pick the first store from browse().
 */
package com.telralix.nexus.distributed.internal.supportzip;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.common.wonderland.DownloadService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link DownloadService} that is resilient to missing files when the {@link BlobStore} is a shared store and the UI
 * is not requesting the download from the same node that initially generated it. This is accomplished by moving the
 * support zips to the shared {@link BlobStore}, and then pull them from that store when the download is requested.
 *
 * While this is generic to any {@link BlobStore}, this functionality moves support zips to storage that survives
 * restarts.
 */
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("blobstore")
@Singleton
@Primary
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class NewHADownloadService
    extends ComponentSupport
    implements DownloadService
{
  /**
   * Written as the created-by header of each stored blob; it has the same text as the name prefix
   * below but serves a different header.
   */
  private static final String DOWNLOAD_SERVICE_BLOB_CREATOR = "nexus-blobstore-download-service";

  /**
   * Prefix used for the name header, the direct-path listing in get(), and the path from
   * getBlobPath; the cleanup service repeats this text in its own constant and relies on it
   * matching.
   */
  private static final String DOWNLOAD_SERVICE_BLOB_PREFIX = "nexus-blobstore-download-service";

  /**
   * Delegate that handles every call when the node is not clustered or no blob store exists, and
   * that always supplies uniqueName.
   */
  private final DownloadService defaultDownloadService;

  private final NodeAccess nodeAccess;

  private final Provider<BlobStoreManager> blobStoreManagerProvider;

  private final Provider<AuthTicketService> authTickets;

  @Inject
  public NewHADownloadService(
      @Qualifier("default") final DownloadService defaultDownloadService,
      final NodeAccess nodeAccess,
      final Provider<BlobStoreManager> blobStoreManagerProvider,
      final Provider<AuthTicketService> authTicketService)
  {
    this.defaultDownloadService = checkNotNull(defaultDownloadService);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.blobStoreManagerProvider = checkNotNull(blobStoreManagerProvider);
    this.authTickets = checkNotNull(authTicketService);
  }

  @Override
  public Download get(final String name, final String authTicket) throws IOException {
    // Non-clustered nodes never touch the blob store, so the delegate serves the file from its own
    // local location.
    if (!nodeAccess.isClustered()) {
      return defaultDownloadService.get(name, authTicket);
    }

    // Only the first store returned by browse() is consulted, which is the same choice move()
    // makes when it stores the blob.
    Iterator<BlobStore> blobStores = blobStoreManagerProvider.get().browse().iterator();
    if (!blobStores.hasNext()) {
      log.warn("No blob store exists for the cluster. Downloading {} from the local downloads directory instead", name);
      return defaultDownloadService.get(name, authTicket);
    }
    log.info("Download: {}", name);

    // The ticket is redeemed only on the blob-store path and before any blob is read; an invalid
    // ticket throws IllegalArgumentException, while the fallback paths pass the ticket to the
    // delegate instead.
    if (!authTickets.get().redeemTicket(authTicket)) {
      throw new IllegalArgumentException("Invalid authentication ticket");
    }

    BlobStore blobStore = blobStores.next();

    // Each direct-path blob id is loaded and its name header compared with prefix plus name; for
    // name "x.zip" the header must equal "nexus-blobstore-download-service/x.zip", and any one
    // matching blob is returned.
    final Blob blob = blobStore.getDirectPathBlobIdStream(DOWNLOAD_SERVICE_BLOB_PREFIX)
        .map(blobStore::get)
        .filter(b -> b.getHeaders().get(BlobStore.BLOB_NAME_HEADER)
            .equals(String.format("%s/%s", DOWNLOAD_SERVICE_BLOB_PREFIX, name)))
        .findAny()
        .orElse(null);

    if (blob != null) {
      return new Download(blob.getMetrics().getContentSize(), blob.getInputStream());
    }

    // No matching blob yields null rather than an exception.
    return null;
  }

  @Override
  public String move(final File source, final String name) throws IOException {
    if (!nodeAccess.isClustered()) {
      return defaultDownloadService.move(source, name);
    }

    Iterator<BlobStore> blobStores = blobStoreManagerProvider.get().browse().iterator();
    if (!blobStores.hasNext()) {
      log.warn("No blob store exists for the cluster. Moving {} to the local downloads directory instead", name);
      return defaultDownloadService.move(source, name);
    }
    log.info("Move: {}", name);

    BlobStore blobStore = blobStores.next();

    final String blobStoreName = blobStore.getBlobStoreConfiguration().getName();

    // The name header carries the prefix so that get() can match it later, and the direct-path
    // header is set to "true" on the stored blob.
    final Map<String, String> headers = ImmutableMap.of(
        BlobStore.CREATED_BY_HEADER,
        DOWNLOAD_SERVICE_BLOB_CREATOR,
        BlobStore.BLOB_NAME_HEADER,
        String.format("%s/%s", DOWNLOAD_SERVICE_BLOB_PREFIX, name),
        "BlobStore.direct-path",
        "true");

    // The input stream is closed by try-with-resources before the source is deleted, and if create
    // throws, the delete is never reached and the local file stays.
    try (FileInputStream input = new FileInputStream(source)) {
      blobStore.create(input, headers);
    }
    Files.delete(source.toPath());

    // The caller gets the blob path instead of a local file path.
    return getBlobPath(blobStoreName, name);
  }

  /**
   * Builds the path for a stored blob; ("default", "x.zip") gives
   * "default/content/directpath/nexus-blobstore-download-service/x.zip". The cleanup service also
   * uses it to build the paths it logs.
   */
  public static String getBlobPath(final String blobStoreName, final String blobName) {
    return String.format(
        "%s/content/directpath/%s/%s",
        blobStoreName,
        DOWNLOAD_SERVICE_BLOB_PREFIX,
        blobName);
  }

  @Override
  public String uniqueName(final String prefix) {
    // Name generation is always delegated, even on clustered nodes.
    return defaultDownloadService.uniqueName(prefix);
  }
}
