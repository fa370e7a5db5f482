/*
 * Starts two cluster members on one database: this JVM's node, with a 5s heartbeat window and the
 * marketing modal enabled, and a forked child, both with zero-downtime upgrades on. The tests then
 * drive the schema upgrade through the /v1/clustered/upgrade-database-schema endpoint, the two UI
 * state contributors and the checks a node runs when it starts. Pending migrations are TrialStep
 * singletons registered on node's bean factory, with versions "3.N" taken from a counter that is
 * never reset. After each test, removeStepsAndResult destroys those beans, clears the stored
 * result, deletes "3.%" history rows and waits for two members again.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.distributed.ClusterSupport;
import com.telralix.nexus.distributed.ClusterSupport.ChildNode;
import com.telralix.nexus.distributed.internal.ClusteredDeploymentValidator;
import com.telralix.nexus.distributed.internal.EphemeralNodeAccess;
import com.telralix.nexus.distributed.internal.upgrade.rest.DistributedMigrationDatabaseV1ApiResource;
import com.telralix.nexus.distributed.internal.upgrade.ui.UpgradeModalStateContributor;
import com.telralix.nexus.distributed.internal.upgrade.ui.UpgradeStateContributor;
import com.telralix.nexus.pro.systemchecks.heartbeat.NodeHeartbeatStore;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.host.Node;
import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.sonatype.nexus.upgrade.datastore.UpgradeManager;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static com.telralix.nexus.distributed.ClusterSupport.await;
import static com.telralix.nexus.distributed.ClusterSupport.forkNode;
import static com.telralix.nexus.distributed.ClusterSupport.http;
import static com.telralix.nexus.distributed.ClusterSupport.query;
import static com.telralix.nexus.distributed.ClusterSupport.settings;
import static com.telralix.nexus.distributed.ClusterSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cluster schema upgrade on a node of this JVM and a child node, both with zero-downtime upgrades; a pending
 * migration is a further step that the test registers on this JVM's node.
 */
class ClusteredUpgradeTest
{
  /**
   * Setting key that both members start with "true"; assertRefused calls that leave it out start
   * the extra node without zero downtime.
   */
  private static final String ZERO_DOWNTIME = "nexus.zero.downtime.enabled";

  /**
   * Member in this JVM; its Spring context serves every bean lookup and step registration, and its
   * url is the base of every HTTP call.
   */
  private static Node node;

  /**
   * Second member, opened by forkNode; stopCluster closes it before node.
   */
  private static ChildNode other;

  /**
   * Number of TrialSteps built so far in the class run; each new step takes the next value, so
   * versions run 3.1, 3.2, ... and never repeat across tests.
   */
  private static int steps;

  @BeforeAll
  static void startCluster() throws Exception {
    ClusterSupport.resetDatabase();
    // settings takes key/value pairs; the modal setting set here is read back in
    // modalClosedFlagIsKeptPerUser.
    node = ClusterSupport.startNode(settings(ZERO_DOWNTIME, "true", "nexus.heartbeat.activeWindow", "5s",
        "zero.downtime.marketing.modal", "true"));
    other = forkNode(settings(ZERO_DOWNTIME, "true"));
  }

  @AfterAll
  static void stopCluster() throws Exception {
    other.close();
    node.close();
  }

  @AfterEach
  void removeStepsAndResult() throws Exception {
    // destroySingleton(name) lives on DefaultListableBeanFactory, hence the cast.
    DefaultListableBeanFactory beans = (DefaultListableBeanFactory) node.context().getBeanFactory();
    // Without this, a step registered by an earlier test would still be pending in the next one.
    for (String name : beans.getBeanNamesForType(TrialStep.class)) {
      beans.destroySingleton(name);
    }
    // Drops any stored success or failure, so the next test does not inherit a terminal upgrade
    // state.
    bean(UpgradeProgressStore.class).clearResult(true);
    // back to the schema the child nodes know
    sql("DELETE FROM upgrade_migration_history WHERE version LIKE '3.%'");
    // A test may have added and then closed a third member, so this waits until the count is back
    // to two.
    awaitMembers(2);
  }

  @Test
  void postMigratesPendingStepOnceAllNodesAnswerOnOneVersion() throws Exception {
    // hold=true keeps migrate blocked on release, so the upgrade stays in progress while the
    // second POST is sent.
    TrialStep step = addStep(false, true);
    assertEquals("MIGRATION_REQUIRED", state());
    assertEquals(204, api("POST", "").statusCode());
    // A POST made while the held step is running must be refused.
    HttpResponse<String> again = api("POST", "");
    assertEquals(400, again.statusCode());
    assertEquals("Previous upgrade is still in progress", again.body());
    assertEquals("MIGRATION_IN_PROGRESS", state());
    // Confirms that the migration really reached the step before it is let go.
    assertTrue(step.entered.await(30, TimeUnit.SECONDS));
    step.release.countDown();
    await(() -> "MIGRATION_SUCCEED".equals(state()), 10);
    assertEquals("Upgrade complete", progress().get("message").asText());
    // One history row for this step, applied by admin, whose comma-separated node_ids holds two
    // ids, one for each member.
    assertEquals("1", query("SELECT count(*) FROM upgrade_migration_history WHERE version = ?"
        + " AND applied_by = 'admin' AND array_length(string_to_array(node_ids, ','), 1) = 2", step.version).get(0));
    // The step is now in the history, so nothing is left to migrate.
    assertEquals("No migrations available.", api("POST", "").body());
    // DELETE clears the stored success, which leaves no pending step and so
    // MIGRATION_NOT_REQUIRED.
    assertEquals(204, api("DELETE", "").statusCode());
    assertEquals("MIGRATION_NOT_REQUIRED", state());
  }

  @Test
  void nodeOnAnotherVersionGivesRecoverableFailureAndMismatchInUi() throws Exception {
    // A third member that claims version 3.1.0-01 puts the cluster on two versions;
    // try-with-resources closes it, and cleanup then waits for two members.
    try (ChildNode older = forkNode(settings(ZERO_DOWNTIME, "true", "nexus.app.version", "3.1.0-01"))) {
      awaitMembers(3);
      addStep(false, false);
      // The UI reports the mismatch before any upgrade is attempted.
      assertEquals("versionMismatch", uiState(bean(UpgradeStateContributor.class)));
      assertEquals(204, api("POST", "").statusCode());
      // The POST is accepted, but the run ends in a retryable failure rather than a plain failure.
      await(() -> "MIGRATION_FAILED_RETRYABLE".equals(state()), 20);
      assertEquals("Not all nodes are on the same version", progress().get("message").asText());
      // Polled because the UI switches to the error only after the failed result has been stored.
      await(() -> "nexusUpgradeError".equals(uiState(bean(UpgradeStateContributor.class))), 3);
      // A retryable failure can be cleared without force; the step is still registered, so the
      // state falls back to MIGRATION_REQUIRED.
      assertEquals(204, api("DELETE", "").statusCode());
      assertEquals("MIGRATION_REQUIRED", state());
    }
  }

  @Test
  void failedMigrationBlocksUpgradeUntilForcedClear() throws Exception {
    // fail=true makes migrate throw "trial step failed" at once, without waiting on release.
    addStep(true, false);
    assertEquals(204, api("POST", "").statusCode());
    await(() -> "MIGRATION_FAILED".equals(state()), 20);
    assertTrue(progress().get("message").asText().contains("trial step failed"));
    HttpResponse<String> blocked = api("POST", "");
    assertEquals(400, blocked.statusCode());
    assertTrue(blocked.body().contains("cannot be recovered"), blocked.body());
    HttpResponse<String> refused = api("DELETE", "");
    assertEquals(400, refused.statusCode());
    assertEquals("A previous migration failed and cannot be recovered. Please contact support for assistance.",
        refused.body());
    // force=true clears even an unrecoverable failure; the failed step is still registered, so
    // migration is required again.
    assertEquals(204, api("DELETE", "?force=true").statusCode());
    assertEquals("MIGRATION_REQUIRED", state());

    // a stored failure that does not say whether it is recoverable counts as unrecoverable
    ClusterDatabaseUpgradeResult unknown = new ClusterDatabaseUpgradeResult("failed elsewhere", false);
    unknown.setRecoverable(null);
    bean(UpgradeProgressStore.class).setResult(unknown);
    assertEquals(400, api("POST", "").statusCode());
    assertEquals(400, api("DELETE", "").statusCode());
  }

  @Test
  void nodeRefusesToStartWhileUpgradeRunsOrSchemaIsAhead() throws Exception {
    // The history already holds version 2.1 before any test step is added.
    assertEquals("1", query("SELECT count(*) FROM upgrade_migration_history WHERE version = '2.1'").get(0));
    UpgradeProgressStore progress = bean(UpgradeProgressStore.class);
    // setInProgress returns true here because no upgrade was running; the finally block clears the
    // flag even if the assertion fails, so later tests do not see an upgrade in progress.
    assertTrue(progress.setInProgress());
    try {
      assertRefused("can not be started whilst an upgrade is in progress", ZERO_DOWNTIME, "true");
    }
    finally {
      progress.clearInProgress();
    }
    addStep(false, false);
    // Runs the migration straight through this node's UpgradeManager, bypassing REST; the history
    // then holds a 3.x version that a new node's migrations do not reach, so that node refuses to
    // start.
    bean(UpgradeManager.class).migrate();
    assertRefused("further ahead than the migrations", ZERO_DOWNTIME, "true");
  }

  @Test
  void uiStateOnlyForAllPermittedWithResultAndAgeWarnings() throws Exception {
    UpgradeStateContributor contributor = bean(UpgradeStateContributor.class);
    // A user without permission gets an empty map, not a map without the dbUpgrade entry.
    assertEquals(Map.of(), as("nobody", contributor::getState));
    // Polled because the up-to-date message may not be there yet right after startup.
    await(() -> "The system is up to date".equals(message(contributor)), 10);
    assertNull(uiState(contributor));
    // A stored success shows as nexusUpgradeComplete; it is cleared again so that the build-date
    // checks below see no result.
    bean(UpgradeProgressStore.class).setResult(new ClusterDatabaseUpgradeResult("Upgrade complete"));
    await(() -> "nexusUpgradeComplete".equals(uiState(contributor)), 3);
    bean(UpgradeProgressStore.class).clearResult(true);

    LocalDate today = LocalDate.now();
    // Same version, other build dates: a build exactly 1 year old gets no warning, 13 months gives
    // the 1-year warning and 19 months the 18-month warning.
    assertNull(uiState(builtOn(today.minusYears(1))));
    assertEquals("nexusNeedsUpgrade1Year", uiState(builtOn(today.minusMonths(13))));
    assertEquals("nexusNeeds18MonthsUpgrade", uiState(builtOn(today.minusMonths(19))));
  }

  @Test
  void modalClosedFlagIsKeptPerUser() throws Exception {
    UpgradeModalStateContributor contributor = bean(UpgradeModalStateContributor.class);
    // A PUT with no body is rejected.
    assertEquals(400, http("PUT", node.url() + "/internal/ui/upgradeModalOpened", "admin", null).statusCode());
    assertEquals(false, as("admin", contributor::getState).get("zeroDowntimeMarketingModalClosed"));
    assertEquals(204, http("PUT", node.url() + "/internal/ui/upgradeModalOpened", "admin",
        "{\"zeroDowntimeMarketingModalClosed\": true}").statusCode());
    // The admin's state holds the modal setting given to startNode next to the flag just stored.
    assertEquals(Map.of("zero.downtime.marketing.modal", true, "zeroDowntimeMarketingModalClosed", true),
        as("admin", contributor::getState));
    // The flag is stored per user, so another user still sees false.
    assertEquals(false, as("nobody", contributor::getState).get("zeroDowntimeMarketingModalClosed"));
    // A subject that never logged in sees the flag as true.
    assertEquals(true, as(null, contributor::getState).get("zeroDowntimeMarketingModalClosed"));
  }

  @Test
  void deploymentCheckRefusesNodeOnAnotherVersionWithoutZeroDowntime() throws Exception {
    // The refused node runs without zero downtime and claims version 3.1.0-01; the message names
    // this JVM's node id and version.
    assertRefused("Node ID: " + bean(EphemeralNodeAccess.class).getId() + " Version: "
        + bean(ApplicationVersion.class).getVersion(), "nexus.app.version", "3.1.0-01");
  }

  @Test
  void deploymentCheckNamesNonClusteredNodesOnceHeartbeatMigrationIsApplied() throws Exception {
    ClusteredDeploymentValidator validator = bean(ClusteredDeploymentValidator.class);
    // Heartbeat of a member that is not clustered but runs the current version.
    bean(NodeHeartbeatStore.class).writeHeartbeat("lone-node",
        Map.of("nodeId", "lone-node", "version", bean(ApplicationVersion.class).getVersion(), "clustered", false), "h");
    // Undoes the prefix added below: substr is 1-based, so "0.2.1" from position 3 becomes "2.1".
    String restore = "UPDATE upgrade_migration_history SET version = substr(version, 3) WHERE version LIKE '0.%'";
    try {
      // With every history version prefixed by "0.", validate passes even though lone-node is
      // present.
      sql("UPDATE upgrade_migration_history SET version = '0.' || version");
      validator.validate();
      // Once the real versions are back, the same check fails and names lone-node.
      sql(restore);
      IllegalStateException e = assertThrows(IllegalStateException.class, validator::validate);
      assertTrue(e.getMessage().contains("non clustered nodes : [\"lone-node\"]"), e.getMessage());
    }
    finally {
      // Restores again in case an assertion failed before the first restore ran.
      sql(restore);
      sql("DELETE FROM node_heartbeat WHERE node_id = 'lone-node'");
    }
  }

  /** A migration step that only this test adds; it may wait for the test or fail. */
  static class TrialStep
      implements DatabaseMigrationStep
  {
    /**
     * Taken at construction, so the version is fixed before the step is registered under a name
     * built from it.
     */
    final String version = "3." + ++steps;

    /**
     * Opened when migrate begins; a failing step throws first, so it never opens.
     */
    final CountDownLatch entered = new CountDownLatch(1);

    /**
     * migrate waits on this for up to 30 seconds; addStep opens it beforehand unless the caller
     * asks to hold.
     */
    final CountDownLatch release = new CountDownLatch(1);

    final boolean fail;

    TrialStep(final boolean fail) {
      this.fail = fail;
    }

    @Override
    public Optional<String> version() {
      return Optional.of(version);
    }

    @Override
    public void migrate(final java.sql.Connection connection) throws Exception {
      if (fail) {
        throw new IllegalStateException("trial step failed");
      }
      entered.countDown();
      // The result of await is ignored, so after 30 seconds migrate returns normally even if it
      // was never released.
      release.await(30, TimeUnit.SECONDS);
    }
  }

  private static TrialStep addStep(final boolean fail, final boolean hold) {
    TrialStep step = new TrialStep(fail);
    if (!hold) {
      step.release.countDown();
    }
    // Registered on node only, under a name such as "trialStep3.4", so only this JVM's node has
    // the step.
    node.context().getBeanFactory().registerSingleton("trialStep" + step.version, step);
    return step;
  }

  private static <T> T bean(final Class<T> type) {
    return node.context().getBean(type);
  }

  private static void awaitMembers(final int count) throws Exception {
    // Polls the member ids that node currently sees, up to await's limit of 30.
    await(() -> bean(EphemeralNodeAccess.class).getMemberIds().size() == count, 30);
  }

  private static void assertRefused(final String text, final String... pairs) throws Exception {
    // forkNode must throw IllegalStateException; if the node starts anyway, it is closed before
    // the assertion fails.
    Exception e = assertThrows(IllegalStateException.class, () -> forkNode(settings(pairs)).close());
    assertTrue(e.getMessage().contains(text), e.getMessage());
  }

  private static HttpResponse<String> api(final String method, final String query) throws Exception {
    // query is appended as is, such as "" or "?force=true"; every call is sent as admin with no
    // body.
    return http(method, node.url() + "/v1/clustered/upgrade-database-schema" + query, "admin", null);
  }

  private static JsonNode progress() throws Exception {
    // The GET body is JSON that carries at least the state and message fields read by these tests.
    return new ObjectMapper().readTree(api("GET", "").body());
  }

  private static String state() {
    try {
      // Checked exceptions are wrapped so that this can be called inside the polling lambdas.
      return progress().get("state").asText();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static <T> T as(final String user, final Callable<T> call) throws Exception {
    // A new subject for each call, so a login here does not change the thread's own subject; with
    // a null user the call runs unauthenticated.
    Subject subject = new Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject();
    if (user != null) {
      // Passwords follow one pattern: admin uses admin123, any other user its name plus "123",
      // such as nobody123.
      subject.login(new UsernamePasswordToken(user, user.equals("admin") ? "admin123" : user + "123"));
    }
    return subject.execute(call);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> dbUpgrade(final UpgradeStateContributor contributor) throws Exception {
    // Always read as admin, so permissions never hide the entry.
    return (Map<String, Object>) as("admin", contributor::getState).get("dbUpgrade");
  }

  private static String uiState(final UpgradeStateContributor contributor) {
    return dbUpgradeEntry(contributor, "currentState");
  }

  private static String message(final UpgradeStateContributor contributor) {
    return dbUpgradeEntry(contributor, "message");
  }

  private static String dbUpgradeEntry(final UpgradeStateContributor contributor, final String key) {
    try {
      return (String) dbUpgrade(contributor).get(key);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static UpgradeStateContributor builtOn(final LocalDate date) {
    // A new contributor built from the context's beans, with the running version and a build
    // timestamp of "<date>T00:00:00", so only the age of the build changes.
    return new UpgradeStateContributor(bean(SecurityHelper.class), bean(DistributedMigrationDatabaseV1ApiResource.class),
        bean(NodeHeartbeatManager.class), new ApplicationVersion(bean(ApplicationVersion.class).getVersion(), date + "T00:00:00"));
  }
}
