/*
 * Checks support zips on two nodes that share a database and a blob store. A zip asked for on the
 * in-JVM node for the child is made by the child, stored under PREFIX in the shared blob store,
 * and can be downloaded from either node with a ticket; a cleanup task deletes zips more than a
 * week old together with the status that points at them. Setup waits until the active-nodes
 * endpoint lists both nodes and takes the child's id from that list. The helpers call the REST
 * resource as admin and parse JSON with Jackson; generate() clears a node's earlier zip first, so
 * each test waits on its own status.
 */
package com.telralix.nexus.distributed.internal.supportzip;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import com.telralix.nexus.distributed.internal.supportzip.store.SupportZipInfoStore;
import com.telralix.nexus.distributed.internal.tasks.ClusteredTaskSchedulerImpl;
import com.telralix.nexus.distributed.supportzip.SupportZipCleanupService;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.host.Node;
import org.sonatype.nexus.scheduling.ExternalTaskState;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskState;
import org.sonatype.nexus.scheduling.schedule.Cron;

import static com.telralix.nexus.distributed.ClusterSupport.await;
import static com.telralix.nexus.distributed.ClusterSupport.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Support zips across two nodes: generation on the recipient, downloads from the shared blob store, cleanup.
 */
class SupportZipClusterTest
{
  /**
   * Blob name prefix for zips; each blob is named PREFIX + "/" + file name.
   */
  private static final String PREFIX = "nexus-blobstore-download-service";

  /**
   * findAndAddModules registers the Jackson modules found on the class path.
   */
  private static final JsonMapper mapper = JsonMapper.builder().findAndAddModules().build();

  /**
   * The in-JVM node's settings, kept so the downloads directory can be checked later.
   */
  private static Map<String, Object> settings;

  private static Node node;

  private static ChildNode other;

  private static String otherId;

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    settings = ClusterSupport.settings("nexus.distributed.events.fetch.interval.seconds", "1");
    node = ClusterSupport.startNode(settings);
    other = ClusterSupport.forkNode(ClusterSupport.settings("nexus.distributed.events.fetch.interval.seconds", "1"));
    String id = node.context().getBean(NodeAccess.class).getId();
    // The child shows up as an active node only after it has registered.
    await(() -> activeNodes().size() == 2, 30);
    // The child's id is whichever active node id is not this node's own.
    otherId = activeNodes().stream().map(SupportZipInfoData::getNodeId).filter(n -> !n.equals(id)).findFirst().get();
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @Test
  void zipAskedOnOneNodeIsMadeByTheOtherThenCleared() throws Exception {
    // No node has a zip yet.
    assertTrue(activeNodes().stream().allMatch(info -> "NOT_CREATED".equals(info.getStatus().name())));
    assertEquals(403, http("GET", zipUrl("/activenodes"), "nobody", null).statusCode());
    // read rights show the zips, but neither make nor clear one
    assertEquals(200, http("GET", zipUrl("/activenodes"), "metrics", null).statusCode());
    // The metrics user gets 403 when making or clearing a zip.
    assertEquals(403, http("POST", zipUrl("/" + otherId), "metrics", "{\"hostname\":\"h\"}").statusCode());
    assertEquals(403, http("DELETE", zipUrl("/clear/" + otherId), "metrics", null).statusCode());

    String blobRef = generate(otherId);
    // The reference has the form nodeID-<child id>-timestamp-...zip, so it names the child as its
    // maker.
    assertTrue(blobRef.startsWith("nodeID-" + otherId + "-timestamp-") && blobRef.endsWith(".zip"), blobRef);
    await(() -> other.printed("Support zip " + blobRef + " generated"), 10);

    assertEquals(204, http("DELETE", zipUrl("/clear/" + otherId), "admin", null).statusCode());
    // After clearing, status returns 204 with no body, because there is no stored info.
    assertEquals(204, http("GET", zipUrl("/status/" + otherId), "admin", null).statusCode());
  }

  @Test
  void zipForANodeThatIsNotActiveIsMarkedUnavailable() throws Exception {
    // The request is accepted with 204 even for a node that is not active, and the status then
    // becomes NODE_UNAVAILABLE.
    assertEquals(204, http("POST", zipUrl("/gone-node"), "admin", "{\"hostname\":\"gone\"}").statusCode());
    await(() -> "NODE_UNAVAILABLE".equals(status("gone-node")), 15);
  }

  @Test
  void zipMadeOnOneNodeIsDownloadedFromTheSharedBlobStoreOnTheOther() throws Exception {
    String blobRef = generate(otherId);
    assertTrue(blobNames().contains(PREFIX + "/" + blobRef));
    // The zip is in the blob store, not in this node's downloads directory.
    assertFalse(Files.exists(Path.of(settings.get("nexus.downloads.dir").toString(), blobRef)));

    // the ticket comes from the node that made the zip, the download from the other
    HttpResponse<byte[]> response = download(node.url(), blobRef, ticket(other.url));
    assertEquals(200, response.statusCode());
    Properties facts = new Properties();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
      // The first entry must be node.properties; Properties.load reads only up to the end of that
      // entry.
      assertEquals("node.properties", zip.getNextEntry().getName());
      facts.load(zip);
    }
    // The nodeId inside the zip is the child's, so the child made it.
    assertEquals(otherId, facts.getProperty("nodeId"));
  }

  @Test
  void downloadWithAnInvalidTicketIsRefused() throws Exception {
    // A bad ticket is refused with 403; a valid ticket for a name that does not exist gets 404.
    assertEquals(403, download(node.url(), "missing.zip", "not-a-ticket").statusCode());
    assertEquals(404, download(node.url(), "missing.zip", ticket(node.url())).statusCode());
  }

  @Test
  void oneCleanupTaskRunsOnItsScheduleAndReportsItsStoredState() throws Exception {
    ClusteredTaskSchedulerImpl scheduler = node.context().getBean(ClusteredTaskSchedulerImpl.class);
    List<TaskInfo> tasks = scheduler.listsTasks();
    // Only one scheduled task exists.
    assertEquals(1, tasks.size());
    TaskInfo task = tasks.get(0);
    assertEquals("supportzip.cleanup", task.getConfiguration().getTypeId());
    assertEquals("Cleanup support zip service", task.getConfiguration().getName());
    // A Quartz cron expression for every day at 01:00:00.
    assertEquals("0 0 1 * * ?", ((Cron) task.getSchedule()).getCronExpression());

    ExternalTaskState before = scheduler.toExternalTaskState(task);
    assertEquals(TaskState.WAITING, before.getState());
    // Before any run the task is waiting and has never started.
    assertNull(before.getLastRunStarted());

    // One minute past a week old, so it is due for cleanup.
    String old = zipName("old", 7 * 24 * 60 + 1);
    addBlob(old);
    // make the task due now (whole seconds, as the scheduler writes its fire times)
    ClusterSupport.sql("UPDATE scheduled_task SET next_run = date_trunc('second', now()) - INTERVAL '1 minute'");
    // Waits until the task has run and ended OK.
    await(() -> scheduler.toExternalTaskState(task).getLastEndState() == TaskState.OK, 30);
    assertFalse(blobNames().contains(PREFIX + "/" + old));
    // The run did not add a second task.
    assertEquals(1, scheduler.listsTasks().size());
  }

  @Test
  void cleanupDeletesOnlyWeekOldZipsAndTheStatusThatPointsAtThem() throws Exception {
    SupportZipInfoStore store = node.context().getBean(SupportZipInfoStore.class);
    // The ages are one minute past a week, eight days, and five minutes short of a week; the
    // foreign name does not follow the zip name pattern.
    String old = zipName("a", 7 * 24 * 60 + 1);
    String otherOld = zipName("b", 8 * 24 * 60);
    String recent = zipName("c", 7 * 24 * 60 - 5);
    String foreign = "notes-" + UUID.randomUUID() + ".zip";
    for (String name : List.of(old, otherOld, recent, foreign)) {
      addBlob(name);
    }
    // For "nodeID-a<uuid>-timestamp-..." this gives "a<uuid>", the node id written into the name.
    String nodeA = old.split("-timestamp-")[0].substring("nodeID-".length());
    String nodeB = otherOld.split("-timestamp-")[0].substring("nodeID-".length());
    // nodeA's status points at a zip that will be deleted; nodeB's points at another reference, so
    // it must survive.
    store.createSupportZipInfo(info(nodeA, old));
    store.createSupportZipInfo(info(nodeB, "newer.zip"));

    node.context().getBean(SupportZipCleanupService.class).deleteOldSupportZips();

    Set<String> names = blobNames();
    assertFalse(names.contains(PREFIX + "/" + old));
    assertFalse(names.contains(PREFIX + "/" + otherOld));
    assertTrue(names.contains(PREFIX + "/" + recent));
    assertTrue(names.contains(PREFIX + "/" + foreign));
    assertTrue(store.readSupportZipInfo(nodeA).isEmpty());
    assertTrue(store.readSupportZipInfo(nodeB).isPresent());
  }

  private static String zipUrl(final String path) {
    return node.url() + "/internal/ui/supportzip" + path;
  }

  private static List<SupportZipInfoData> activeNodes() {
    try {
      // Checked exceptions are wrapped so the helper can run inside await lambdas.
      return mapper.readValue(http("GET", zipUrl("/activenodes"), "admin", null).body(), new TypeReference<>() { });
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String status(final String nodeId) {
    try {
      String body = http("GET", zipUrl("/status/" + nodeId), "admin", null).body();
      // An empty 204 body means the node has no stored info, which gives null.
      return body.isEmpty() ? null : mapper.readValue(body, SupportZipInfoData.class).getStatus().name();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Asks this node for a zip of the given node and waits until it is made. */
  private static String generate(final String nodeId) throws Exception {
    // Clears any earlier zip for the node and ignores the result, so the COMPLETED await reflects
    // only the new request.
    http("DELETE", zipUrl("/clear/" + nodeId), "admin", null);
    assertEquals(204, http("POST", zipUrl("/" + nodeId), "admin", "{\"hostname\":\"h\"}").statusCode());
    await(() -> "COMPLETED".equals(status(nodeId)), 30);
    return mapper.readValue(http("GET", zipUrl("/status/" + nodeId), "admin", null).body(), SupportZipInfoData.class)
        .getBlobRef();
  }

  private static String ticket(final String url) throws Exception {
    // The ticket comes from the authenticate endpoint of the node at the given URL.
    return mapper.readTree(http("POST", url + "/wonderland/authenticate", "admin", null).body()).get("ticket").asText();
  }

  private static HttpResponse<byte[]> download(final String url, final String name, final String ticket)
      throws Exception
  {
    String basic = Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8));
    // Sent with HttpClient directly so the body can be read as bytes and both basic auth and the
    // ticket header are set.
    HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/wonderland/download/" + name))
        .header("Authorization", "Basic " + basic).header("X-Auth-Ticket", ticket).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
  }

  private static BlobStore blobStore() {
    // Uses the first blob store that browse returns.
    return node.context().getBean(BlobStoreManager.class).browse().iterator().next();
  }

  private static Set<String> blobNames() {
    BlobStore store = blobStore();
    // Maps each blob id under PREFIX to its name header, such as PREFIX + "/old.zip".
    return store.getDirectPathBlobIdStream(PREFIX)
        .map(id -> store.getBlobAttributes(id).getHeaders().get(BlobStore.BLOB_NAME_HEADER))
        .collect(Collectors.toSet());
  }

  private static void addBlob(final String name) throws Exception {
    // A one-byte blob, named under PREFIX and stored by direct path.
    blobStore().create(new ByteArrayInputStream(new byte[]{1}), Map.of(
        BlobStore.BLOB_NAME_HEADER, PREFIX + "/" + name, "BlobStore.direct-path", "true"));
  }

  /** A support zip name of a new node id, made the given number of minutes ago. */
  private static String zipName(final String node, final int minutesAgo) {
    String time = LocalDateTime.now().minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    // For node "a" and 10081 minutes ago, this gives
    // "nodeID-a<uuid>-timestamp-<yyyyMMdd-HHmmss>-1.zip"; the random UUID makes the node id new on
    // every call.
    return "nodeID-" + node + UUID.randomUUID() + "-timestamp-" + time + "-1.zip";
  }

  private static SupportZipInfoData info(final String nodeId, final String blobRef) {
    // Status info for the node with hostname "h", pointing at the given blob reference.
    SupportZipInfoData data = new SupportZipInfoData(nodeId, "h");
    data.setBlobRef(blobRef);
    return data;
  }
}
