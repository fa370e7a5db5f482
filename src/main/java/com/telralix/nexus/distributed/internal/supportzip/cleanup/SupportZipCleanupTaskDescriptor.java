/*
 * Registers SupportZipCleanupTask with the scheduler under a fixed type id and display name,
 * offering no configuration form fields.
 */
package com.telralix.nexus.distributed.internal.supportzip.cleanup;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * {@link SupportZipCleanupTask} task descriptor.
 */
@AvailabilityVersion(from = "1.0")
@Component
@ConditionalOnEdition(pro = true)
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SupportZipCleanupTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Stable identifier that scheduled task records use to find this descriptor.
   */
  public static final String TYPE_ID = "supportzip.cleanup";

  public SupportZipCleanupTaskDescriptor() {
    // The two false flags are passed unchanged to TaskDescriptorSupport, and the empty array means
    // the task takes no user input.
    super(TYPE_ID, SupportZipCleanupTask.class, "System - Clean up old support zips", false, false,
        new FormField[0]);
  }
}
