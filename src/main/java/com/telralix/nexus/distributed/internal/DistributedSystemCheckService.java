/*
 * Supplies node system check results in a clustered setup by passing calls straight through to the
 * heartbeat manager. Primary makes it the bean chosen when a SystemCheckService is injected by
 * type and several candidates exist.
 */
package com.telralix.nexus.distributed.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.stream.Stream;

import org.sonatype.nexus.node.datastore.NodeHeartbeatManager;
import org.sonatype.nexus.systemchecks.NodeSystemCheckResult;
import org.sonatype.nexus.systemchecks.SystemCheckService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * A {@link SystemCheckService} implementation that returns {@link NodeSystemCheckResult}'s
 * from the {@link NodeHeartbeatManager}.
 * <p>
 * This service is only available in a clustered configuration.
 */
@Primary
@Singleton
@Component
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class DistributedSystemCheckService
    implements SystemCheckService
{
  private final NodeHeartbeatManager heartbeatManager;

  @Inject
  public DistributedSystemCheckService(final NodeHeartbeatManager heartbeatManager) {
    // A null manager fails at construction with NullPointerException rather than on the first
    // getResults call.
    this.heartbeatManager = Preconditions.checkNotNull(heartbeatManager);
  }

  @Override
  public Stream<NodeSystemCheckResult> getResults() {
    // Returned unchanged, with no filtering or caching, so every call asks the manager afresh.
    return heartbeatManager.getSystemChecks();
  }
}
