/*
 * Scheduled task that runs one cleanup pass by calling
 * SupportZipCleanupService.deleteOldSupportZips, with a prototype scope so each run gets a fresh
 * instance.
 */
package com.telralix.nexus.distributed.internal.supportzip.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.supportzip.SupportZipCleanupService;

import jakarta.inject.Inject;

import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A task that removes support zips from blob stores that are over a week old.
 */
@Component
@ConditionalOnEdition(pro = true)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@Scope("prototype")
public class SupportZipCleanupTask
    extends TaskSupport
    implements Cancelable
{
  private final SupportZipCleanupService supportZipCleanupService;

  @Inject
  public SupportZipCleanupTask(final SupportZipCleanupService supportZipCleanupService) {
    this.supportZipCleanupService = checkNotNull(supportZipCleanupService);
  }

  @Override
  public String getMessage() {
    // The task name doubles as its status message.
    return getName();
  }

  @Override
  protected Object execute() throws Exception {
    log.debug("Starting support zip cleanup");
    supportZipCleanupService.deleteOldSupportZips();
    // The task yields no result value; any exception from the service propagates to the task
    // framework.
    return null;
  }
}
