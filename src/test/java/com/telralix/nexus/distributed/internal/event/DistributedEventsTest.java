/*
 * Checks event replication between an in-JVM node and a forked child node that share one database.
 * Events posted on the in-JVM node's EventManager are stored and polled by the child every second;
 * the child's printed log lines show what it applied. The Recorder subscriber collects what the
 * in-JVM node itself receives into the shared received list, tagged with the replication flag at
 * delivery. All tests share both nodes and that list, so assertions look for events by name or by
 * a baseline count rather than expecting an empty history. The pause test must end with a resume
 * so later tests still see events arrive.
 */
package com.telralix.nexus.distributed.internal.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.EventWithSource;
import org.sonatype.nexus.datastore.api.DataStoreManager;
import org.sonatype.nexus.distributed.event.service.api.common.DataStoreConfigurationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.SupportZipGenerationEvent;
import org.sonatype.nexus.host.Node;

import static com.telralix.nexus.distributed.ClusterSupport.await;
import static com.telralix.nexus.distributed.ClusterSupport.http;
import static com.telralix.nexus.distributed.ClusterSupport.query;
import static com.telralix.nexus.distributed.ClusterSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Distributed events between two nodes: publish and poll, pause/flush/resume, cleanup, and the data store subscriber.
 */
class DistributedEventsTest
{
  /**
   * Flat key/value pairs for ClusterSupport.settings; the one-second fetch interval keeps every
   * await short.
   */
  private static final String[] SETTINGS = {
      "nexus.distributed.events.fetch.interval.seconds", "1", "nexus.internal.ha.tests", "true"};

  private static Node node;

  private static ChildNode other;

  /**
   * The child's node id, parsed from its startup log and compared with the remote node id of
   * events that come back from it.
   */
  private static String otherId;

  /**
   * A copy-on-write list, because the subscriber adds to it while test threads stream over it.
   */
  private static final List<Received> received = new CopyOnWriteArrayList<>();

  /**
   * One delivery: the event, plus whether EventHelper reported replication at that moment; a local
   * post gives false and an event pulled from the child gives true.
   */
  record Received(EventWithSource event, boolean replicating) { }

  /** A subscriber of the in-JVM node that keeps what it got. */
  public static class Recorder
      implements EventAware
  {
    @Subscribe
    public void on(final EventWithSource event) {
      received.add(new Received(event, EventHelper.isReplicating()));
    }
  }

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    node = ClusterSupport.startNode(settings(SETTINGS));
    node.context().registerBean(Recorder.class);
    // Asking for the bean makes the context hand out a Recorder before the first post, so the
    // recorder can see that post.
    node.context().getBean(Recorder.class);
    // Posted before the child exists; the first test checks that the child never applies it.
    post("before-start");
    other = ClusterSupport.forkNode(settings(SETTINGS));
    // For a line such as "... Node abc started at ..." the regex keeps "abc"; orElseThrow fails
    // setup if the child never printed a startup line.
    otherId = other.output.stream().filter(line -> line.contains(" started at ")).findFirst().orElseThrow()
        .replaceFirst(".*Node (\\S+) started at.*", "$1");
  }

  @AfterAll
  static void stopCluster() throws Exception {
    // The child is closed before the in-JVM node it was forked from.
    other.close();
    node.close();
  }

  @Test
  void eventsCrossToTheOtherNodeAsReplicatedAndNeverComeBack() throws Exception {
    post("sent");
    awaitUpdate("sent");
    // read in id order, so an event from before the other node's start would have shown first
    assertFalse(updated("before-start"));
    // a local data store event changes nothing on its own node
    assertTrue(node.context().getBean(DataStoreManager.class).get("sent").isEmpty());

    // A support-zip request on the child makes it post a SupportZipGenerationEvent, which has to
    // travel back to this node.
    assertEquals(204, http("POST", other.url + "/internal/ui/supportzip/gone", "admin", "{\"hostname\":\"h\"}")
        .statusCode());
    await(() -> received.stream().anyMatch(r -> r.event() instanceof SupportZipGenerationEvent), 30);
    Received zip = received.stream().filter(r -> r.event() instanceof SupportZipGenerationEvent).findFirst().get();
    // The event arrived by replication and names the child as its remote source.
    assertTrue(zip.replicating());
    assertEquals(otherId, zip.event().getRemoteNodeId());

    // no echo: the other node wrote nothing back and this node never got its own events
    assertEquals(List.of(), query("SELECT event_type FROM distributed_events WHERE source_node = ? AND event_type = ?",
        otherId, DataStoreConfigurationEvent.class.getName()));
    // Exactly one local, non-replicating delivery of "sent"; a second copy would mean the event
    // echoed back.
    List<Received> sent = received.stream().filter(r -> r.event() instanceof DataStoreConfigurationEvent event
        && event.getConfigurationName().equals("sent")).toList();
    assertEquals(1, sent.size());
    assertFalse(sent.get(0).replicating());
  }

  @Test
  void pausedNodeReceivesNothingUntilFlushedOrResumed() throws Exception {
    String resource = other.url + "/internal/test/distributed-events-service/";
    // No user gives 401, a user without rights 403, and admin 204.
    assertEquals(401, http("POST", resource + "pause", null, null).statusCode());
    assertEquals(403, http("POST", resource + "pause", "nobody", null).statusCode());
    assertEquals(204, http("POST", resource + "pause", "admin", null).statusCode());
    try {
      post("while-paused");
      // Two skipped polls guarantee that one poll ran after the post and still applied nothing.
      awaitSkippedRuns();
      assertFalse(updated("while-paused"));

      // Flush delivers the held events even though the node stays paused.
      assertEquals(204, http("POST", resource + "flush", "admin", null).statusCode());
      awaitUpdate("while-paused");

      post("after-flush");
      awaitSkippedRuns();
      // After the flush the node is still paused, so a new event waits again.
      assertFalse(updated("after-flush"));
    }
    finally {
      // Resume sits in finally so a failed assertion never leaves the shared child paused for
      // other tests.
      assertEquals(204, http("POST", resource + "resume", "admin", null).statusCode());
    }
    // Resuming alone lets the held event through.
    awaitUpdate("after-flush");
  }

  @Test
  void unknownAndForeignStoredTypesAreLoggedAndSkipped() throws Exception {
    // Three rows from a node id "gone": an unknown class name, a class that is not an event, then
    // a valid event; the valid one being applied shows the reader went past the two bad rows.
    ClusterSupport.sql("INSERT INTO distributed_events (source_node, event_type, event_data) VALUES"
            + " ('gone', 'no.such.Event', '{}'), ('gone', 'java.lang.String', '\"x\"'), ('gone', ?, ?)",
        DataStoreConfigurationEvent.class.getName(),
        "{\"configurationName\":\"after-skipped\",\"type\":\"jdbc\",\"source\":\"local\",\"attributes\":{\"url\":\"u\"}}");
    awaitUpdate("after-skipped");
    assertTrue(other.printed("Failed to propagate event from node gone of type no.such.Event"));
    assertTrue(other.printed("unexpected event type java.lang.String"));
  }

  @Test
  void cleanupDeletesEventsOlderThanTheSetAge() throws Exception {
    // the default age is 60 minutes
    ClusterSupport.sql("INSERT INTO distributed_events (source_node, event_type, event_data, created) VALUES"
        + " ('gone', 'old', '{}', now() - INTERVAL '61 minutes'), ('gone', 'young', '{}', now() - INTERVAL '59 minutes')");
    node.context().getBean(DistributedEventCleanupJobManager.class).cleanupOldEvents();
    assertEquals(List.of("young"),
        query("SELECT event_type FROM distributed_events WHERE event_type IN (?, ?)", "old", "young"));
  }

  private static void post(final String name) {
    node.context().getBean(EventManager.class)
        .post(new DataStoreConfigurationEvent(name, "jdbc", "local", Map.of("url", "u")));
  }

  /**
   * The line the child prints when it applies a DataStoreConfigurationEvent; the attributes part
   * lists keys only, so "url" stands for the whole map.
   */
  private static boolean updated(final String name) {
    return other.printed("Updated data store configuration DataStoreConfiguration{name='" + name
        + "', type='jdbc', source='local', attributes=[url]}");
  }

  private static void awaitUpdate(final String name) throws InterruptedException {
    await(() -> updated(name), 30);
  }

  /** Waits for two scheduled reads of the paused node, so at least one started after the last post. */
  private static void awaitSkippedRuns() throws InterruptedException {
    // Baseline, so runs that were skipped before this call do not count toward the two.
    long skipped = skippedRuns();
    await(() -> skippedRuns() >= skipped + 2, 30);
  }

  private static long skippedRuns() {
    return other.output.stream().filter(line -> line.contains("Paused, skipping event replication")).count();
  }
}
