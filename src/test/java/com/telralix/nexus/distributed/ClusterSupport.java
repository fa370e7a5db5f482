/*
 * Test helpers for a cluster whose nodes share one PostgreSQL database and one temporary work
 * folder. settings builds a node's configuration, startNode runs a node in this JVM, and forkNode
 * launches a child java process and blocks until it prints its start line. sql and query open a
 * new connection for each call, while http and await support assertions against running nodes.
 */
package com.telralix.nexus.distributed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.sonatype.nexus.host.Node;

/**
 * Starts nodes of one cluster for tests: the first in this JVM, others as child processes with the same start class.
 */
public final class ClusterSupport
{
  /**
   * Can be overridden by the system property of the same name. Every node and every query here
   * uses it, with user and password nexus.
   */
  public static final String DB_URL = System.getProperty("nexus.datasource.url", "jdbc:postgresql://localhost:5432/nexus");

  /** The blob store and downloads folders that every node of this test JVM's cluster shares. */
  private static final Path WORK = createWorkDirectory();

  private ClusterSupport() {
  }

  /** Wipes the shared database, so every test class starts on a fresh cluster. */
  public static void resetDatabase() {
    // Sent as one statement string. CASCADE removes every object in the public schema before it is
    // recreated empty.
    sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
  }

  /** Runs a statement on the shared database, with its parameter values. */
  public static void sql(final String sql, final Object... values) {
    query(sql, values);
  }

  /** The first column of the rows a statement on the shared database gives (none for an update). */
  public static List<String> query(final String sql, final Object... values) {
    List<String> column = new ArrayList<>();
    // A new connection for each call, with no pooling, so under JDBC's default auto-commit each
    // statement commits by itself.
    try (Connection connection = DriverManager.getConnection(DB_URL, "nexus", "nexus");
         PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        // JDBC parameters are 1-based, so values[0] fills the first "?".
        statement.setObject(i + 1, values[i]);
      }
      // execute returns true only when a result set came back, so an update leaves the list empty.
      if (statement.execute()) {
        try (ResultSet rows = statement.getResultSet()) {
          while (rows.next()) {
            // Every value is read as text; count(*) comes back as a string such as "3".
            column.add(rows.getString(1));
          }
        }
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return column;
  }

  public static Map<String, Object> settings(final String... pairs) throws Exception {
    Map<String, Object> settings = new HashMap<>();
    // Port 0 asks the OS for a free port. The socket closes when the block ends, so the node can
    // bind that port later.
    try (ServerSocket socket = new ServerSocket(0)) {
      settings.put("nexus.port", String.valueOf(socket.getLocalPort()));
    }
    settings.put("nexus.datasource.url", DB_URL);
    settings.put("nexus.heartbeat.interval", "1s");
    settings.put("nexus.blobstore.dir", WORK.resolve("blobs").toString());
    settings.put("nexus.downloads.dir", WORK.resolve("downloads").toString());
    // Pairs are read as key, value, key, value and applied after the defaults, so they override
    // them. An odd count throws ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < pairs.length; i += 2) {
      settings.put(pairs[i], pairs[i + 1]);
    }
    return settings;
  }

  private static Path createWorkDirectory() {
    try {
      // Runs once, when the class loads. An IOException then surfaces as a failure to initialise
      // ClusterSupport.
      return Files.createTempDirectory("cluster");
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static Node startNode(final Map<String, Object> settings) throws Exception {
    return Node.start(settings);
  }

  /** A node in a child process; its output lines are kept for assertions. */
  public static final class ChildNode
      implements AutoCloseable
  {
    public final Process process;

    public final String url;

    /**
     * The reader thread appends while the test thread reads, so a copy-on-write list is used.
     */
    public final List<String> output = new CopyOnWriteArrayList<>();

    ChildNode(final Process process, final String url) {
      this.process = process;
      this.url = url;
    }

    public boolean printed(final String text) {
      return output.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws Exception {
      // destroy asks the process to end, and waitFor caps the wait at 30 seconds; its result is
      // ignored.
      process.destroy();
      process.waitFor(30, TimeUnit.SECONDS);
    }
  }

  public static ChildNode forkNode(final Map<String, Object> settings) throws Exception {
    // Uses this JVM's java binary and class path, with Node as the main class. Each setting
    // becomes an argument such as --nexus.port=8123.
    List<String> command = new ArrayList<>(List.of(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        Node.class.getName()));
    settings.forEach((key, value) -> command.add("--" + key + "=" + value));
    // Standard error is merged into standard output, so one reader thread drains and captures all
    // output.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ChildNode node = new ChildNode(process, "http://localhost:" + settings.get("nexus.port") + Node.BASE_PATH);
    CompletableFuture<Boolean> started = new CompletableFuture<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = lines.readLine()) != null) {
          node.output.add(line);
          // The first line containing " started at " completes the future with true; later
          // completions do nothing.
          if (line.contains(" started at ")) {
            started.complete(true);
          }
        }
      }
      catch (Exception e) {
        // the process ended
      }
      // Reached when the output ends. If no start line was seen, the future becomes false.
      started.complete(false);
    });
    reader.setDaemon(true);
    reader.start();
    // The wait lasts at most 120 seconds, after which TimeoutException is thrown. An early end of
    // output gives false, and the captured output is put in the message.
    if (!started.get(120, TimeUnit.SECONDS)) {
      throw new IllegalStateException("Child node failed to start:\n" + String.join("\n", node.output));
    }
    return node;
  }

  public static HttpResponse<String> http(
      final String method,
      final String url,
      final String user,
      final String jsonBody) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
        .header("Content-Type", "application/json")
        .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
    if (user != null) {
      // admin gets admin123; any other user gets its name plus 123, so deployer gets deployer123.
      String password = user.equals("admin") ? "admin123" : user + "123";
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  public static void await(final BooleanSupplier condition, final long seconds) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
    while (!condition.getAsBoolean()) {
      // The condition is checked before the deadline, so one that is already true passes even with
      // 0 seconds. Otherwise it is polled every 200 ms.
      if (System.nanoTime() > deadline) {
        throw new AssertionError("Condition not met within " + seconds + "s");
      }
      Thread.sleep(200);
    }
  }
}
