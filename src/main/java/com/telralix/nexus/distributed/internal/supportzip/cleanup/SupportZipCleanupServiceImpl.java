/*
 * Deletes support zip blobs that are at least seven days old from every blob store. For each
 * direct-path blob under the download prefix, it reads the name header, extracts the node id and
 * timestamp with a pattern, and parses the timestamp. Expired blobs are hard-deleted, and the
 * node's status record is removed first when it still refers to that blob. Any exception on one
 * blob is logged as a warning and the loop moves on to the next blob.
 */
package com.telralix.nexus.distributed.internal.supportzip.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.internal.supportzip.NewHADownloadService;
import com.telralix.nexus.distributed.internal.supportzip.store.SupportZipInfoStore;
import com.telralix.nexus.distributed.supportzip.SupportZipCleanupService;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.logging.task.TaskLoggingMarkers;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SupportZipCleanupServiceImpl
    extends ComponentSupport
    implements SupportZipCleanupService
{

  /**
   * Must equal the prefix NewHADownloadService uses for the name header and the direct path, or no
   * blobs are listed or matched.
   */
  private static final String DIRECT_PATH_BLOB_PREFIX = "nexus-blobstore-download-service";

  // blob name is <BLOB_PREFIX>/nodeID-<nodeID>-timestamp-<timestamp>-<number>.zip
  private static final Pattern SUPPORT_ZIP_BLOB_PATTERN = Pattern
      .compile(DIRECT_PATH_BLOB_PREFIX + "/" + "nodeID-(.*)-timestamp-(.*)-\\d+\\.zip");

  /**
   * The timestamp itself holds a hyphen, which is why the pattern's second group must accept "-"
   * and only the last "-<digits>.zip" is split off.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  /**
   * Age threshold in whole days, compared with the result of ChronoUnit.DAYS.between.
   */
  private static final long EXPIRY_IN_DAYS = 7L;

  /**
   * A separate audit logger records each removal with the audit-only marker, alongside the
   * ordinary component log.
   */
  private final Logger auditLogger = LoggerFactory.getLogger("auditlog");

  private final SupportZipInfoStore supportZipInfoStore;

  private final Provider<BlobStoreManager> blobStoreManagerProvider;

  @Inject
  public SupportZipCleanupServiceImpl(
      final SupportZipInfoStore supportZipInfoStore,
      final Provider<BlobStoreManager> blobStoreManagerProvider)
  {
    this.supportZipInfoStore = checkNotNull(supportZipInfoStore);
    this.blobStoreManagerProvider = checkNotNull(blobStoreManagerProvider);
  }

  @Override
  public void deleteOldSupportZips() {
    // Taken once, so every blob in every store is measured against the same instant.
    LocalDateTime now = LocalDateTime.now();
    // Unlike NewHADownloadService, which uses only the first store, cleanup walks every store.
    for (BlobStore blobStore : blobStoreManagerProvider.get().browse()) {
      final String blobstoreName = blobStore.getBlobStoreConfiguration().getName();

      // The full id list is collected before any blob is deleted.
      List<BlobId> blobIds = blobStore.getDirectPathBlobIdStream(DIRECT_PATH_BLOB_PREFIX)
          .collect(Collectors.toList());

      blobIds.forEach(blobId -> {
        BlobAttributes blobAttributes = blobStore.getBlobAttributes(blobId);
        String blobName = blobAttributes.getHeaders().get(BlobStore.BLOB_NAME_HEADER);
        Matcher matcher = SUPPORT_ZIP_BLOB_PATTERN.matcher(blobName);

        // Blobs whose name header does not fit the pattern are skipped without logging; the greedy
        // first group takes the node id up to the last "-timestamp-".
        if (matcher.matches()) {
          String blobNodeId = matcher.group(1);
          String timestamp = matcher.group(2);

          String blobPath = getBlobPath(blobstoreName, blobId);
          try {
            // A timestamp that does not fit yyyyMMdd-HHmmss throws here and is handled by the
            // catch, so that blob is kept.
            LocalDateTime date = LocalDateTime.parse(timestamp, FORMATTER);
            if (isCreatedWeekAgo(date, now)) {
              log.info("Removing old support zip from blob {}.", blobPath);
              // The status record is checked before the blob is deleted; if the delete then
              // throws, the record may already be gone.
              maybeRemoveSupportZipStatus(blobNodeId, blobId);
              blobStore.deleteHard(blobId);
              log.debug("Support zip {} was removed.", blobPath);
              auditLogger.info(TaskLoggingMarkers.AUDIT_LOG_ONLY, "Support zip {} was removed.", blobPath);
            }
          }
          catch (Exception e) {
            // The stack trace is added only when debug logging is on; otherwise just the message
            // is logged.
            log
                .warn(
                    "Could not remove support zip {}, exception: {}",
                    blobPath,
                    e.getMessage(),
                    log.isDebugEnabled() ? e : null);
          }
        }
      });
    }
  }

  /**
   * Removes the node's record only when its blob reference equals this blob's name, so a record
   * for a newer zip from the same node survives.
   */
  private void maybeRemoveSupportZipStatus(final String blobNodeId, final BlobId blobId) {
    Optional<SupportZipInfoData> supportZipInfoDataOpt = supportZipInfoStore.readSupportZipInfo(blobNodeId);
    if (supportZipInfoDataOpt.isPresent()) {
      String blobRef = supportZipInfoDataOpt.get().getBlobRef();
      if (getBlobName(blobId).equals(blobRef)) {
        supportZipInfoStore.removeSupportZipInfo(blobNodeId);
      }
    }
  }

  private boolean isCreatedWeekAgo(final LocalDateTime createdDate, final LocalDateTime now) {
    // Counts whole elapsed days, so 6 days 23 hours gives 6 and is kept, while exactly 7 days
    // gives 7 and is deleted.
    return ChronoUnit.DAYS.between(createdDate, now) >= EXPIRY_IN_DAYS;
  }

  private String getBlobPath(final String blobstoreName, final BlobId blobId) {
    String blobName = getBlobName(blobId);
    return NewHADownloadService.getBlobPath(blobstoreName, blobName);
  }

  private String getBlobName(final BlobId blobId) {
    // Strips "path$" plus the prefix and a slash from the id text; an id string
    // "path$nexus-blobstore-download-service/a.zip" becomes "a.zip", the form stored as the blob
    // reference.
    return blobId.toString().replace("path$" + DIRECT_PATH_BLOB_PREFIX + "/", "");
  }
}
