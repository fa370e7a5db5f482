// Stand-in for the host's own start-up upgrade: without zero-downtime upgrades, validates the deployment and applies
// pending migrations when the node starts (with them, ClusteredUpgradeServiceImpl does its own start checks).
package org.sonatype.nexus.upgrade.datastore;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.UPGRADE)
public class UpgradeStartup
    extends LifecycleSupport
{
  private final boolean zeroDowntimeEnabled;

  private final ObjectProvider<DeploymentValidator> deploymentValidators;

  private final UpgradeManager upgradeManager;

  @Inject
  public UpgradeStartup(
      @Value("${nexus.zero.downtime.enabled:false}") final boolean zeroDowntimeEnabled,
      final ObjectProvider<DeploymentValidator> deploymentValidators,
      final UpgradeManager upgradeManager)
  {
    this.zeroDowntimeEnabled = zeroDowntimeEnabled;
    this.deploymentValidators = checkNotNull(deploymentValidators);
    this.upgradeManager = checkNotNull(upgradeManager);
  }

  @Override
  protected void doStart() throws Exception {
    if (zeroDowntimeEnabled) {
      return;
    }
    deploymentValidators.orderedStream().forEach(DeploymentValidator::validate);
    if (upgradeManager.requiresMigration()) {
      log.info("Applying pending database migrations");
      upgradeManager.migrate();
    }
  }
}
