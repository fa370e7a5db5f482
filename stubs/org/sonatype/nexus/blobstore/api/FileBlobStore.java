// Stand-in for the host's file blob store: each blob is a content file with its headers in a properties file beside it.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class FileBlobStore
    extends ComponentSupport
    implements BlobStore
{
  private static final String DIRECT_PATH_ID_PREFIX = "path$";

  private static final String CONTENT_SUFFIX = ".bytes";

  private static final String HEADERS_SUFFIX = ".properties";

  private final BlobStoreConfiguration configuration;

  private final Path contentDir;

  private final Path directPathDir;

  public FileBlobStore(final String name, final Path root) {
    this.configuration = new BlobStoreConfiguration(checkNotNull(name));
    this.contentDir = root.toAbsolutePath().normalize().resolve("content");
    this.directPathDir = contentDir.resolve("directpath");
  }

  @Override
  public Blob create(final InputStream in, final Map<String, String> headers) throws IOException {
    BlobId id = "true".equals(headers.get(DIRECT_PATH_HEADER))
        ? new BlobId(DIRECT_PATH_ID_PREFIX + checkNotNull(headers.get(BLOB_NAME_HEADER)))
        : new BlobId(UUID.randomUUID().toString());
    Path base = basePath(id);
    Files.createDirectories(base.getParent());

    // Content first, headers last: a blob is listed only once its headers file exists.
    Path content = file(base, CONTENT_SUFFIX);
    Path tmp = Files.createTempFile(base.getParent(), "tmp-", CONTENT_SUFFIX);
    try {
      Files.copy(in, tmp, REPLACE_EXISTING);
      Files.move(tmp, content, ATOMIC_MOVE, REPLACE_EXISTING);

      Properties properties = new Properties();
      properties.putAll(headers);
      try (Writer writer = Files.newBufferedWriter(tmp, UTF_8)) {
        properties.store(writer, null);
      }
      Files.move(tmp, file(base, HEADERS_SUFFIX), ATOMIC_MOVE, REPLACE_EXISTING);
    }
    finally {
      Files.deleteIfExists(tmp);
    }
    log.debug("Created blob {} in {}", id, configuration.getName());
    return new Blob(id, Map.copyOf(headers), content);
  }

  @Override
  public Blob get(final BlobId id) {
    BlobAttributes attributes = getBlobAttributes(id);
    return attributes == null ? null : new Blob(id, attributes.getHeaders(), file(basePath(id), CONTENT_SUFFIX));
  }

  @Override
  public BlobAttributes getBlobAttributes(final BlobId id) {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file(basePath(id), HEADERS_SUFFIX), UTF_8)) {
      properties.load(reader);
    }
    catch (NoSuchFileException e) {
      return null;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> headers = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> headers.put(key, properties.getProperty(key)));
    return new BlobAttributes(headers);
  }

  @Override
  public boolean deleteHard(final BlobId id) throws IOException {
    Path base = basePath(id);
    boolean deleted = Files.deleteIfExists(file(base, HEADERS_SUFFIX));
    return Files.deleteIfExists(file(base, CONTENT_SUFFIX)) || deleted;
  }

  @Override
  public Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    Path dir = directPathDir.resolve(prefix);
    if (!Files.isDirectory(dir)) {
      return Stream.empty();
    }
    // Collected so that no directory handle stays open with the returned stream.
    try (Stream<Path> files = Files.walk(dir)) {
      List<BlobId> ids = files
          .filter(path -> path.getFileName().toString().endsWith(HEADERS_SUFFIX) && Files.isRegularFile(path))
          .map(path -> {
            String name = directPathDir.relativize(path).toString().replace('\\', '/');
            return new BlobId(DIRECT_PATH_ID_PREFIX + name.substring(0, name.length() - HEADERS_SUFFIX.length()));
          })
          .collect(Collectors.toList());
      return ids.stream();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  private Path basePath(final BlobId id) {
    String value = id.toString();
    // In this stub, ids that are not direct-path map straight to content/<id>.bytes and
    // content/<id>.properties, unlike the Nexus file blob store, which spreads such blobs over
    // vol-NN/chap-NN subfolders.
    Path base = value.startsWith(DIRECT_PATH_ID_PREFIX)
        ? directPathDir.resolve(value.substring(DIRECT_PATH_ID_PREFIX.length())).normalize()
        : contentDir.resolve(value).normalize();
    checkArgument(base.startsWith(contentDir) && !base.equals(directPathDir), "Invalid blob id: %s", id);
    return base;
  }

  private static Path file(final Path base, final String suffix) {
    return base.resolveSibling(base.getFileName() + suffix);
  }
}
