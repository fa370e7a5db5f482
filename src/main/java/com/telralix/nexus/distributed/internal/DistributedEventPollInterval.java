/*
 * Holds the delay between distributed event fetches as a Duration, read once from a seconds
 * property that defaults to 5. The bean exists only when the clustered datastore is enabled on pro
 * or cloud editions.
 */
package com.telralix.nexus.distributed.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnProperty(value = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class DistributedEventPollInterval {
  private final Duration interval;

  @Inject
  DistributedEventPollInterval(
      @Value("${nexus.distributed.events.fetch.interval.seconds:5}") final int interval)
  {
    // Zero passes despite the message, while a negative value such as -1 throws
    // IllegalStateException during construction.
    Preconditions.checkState(interval >= 0, "Event fetch interval should be positive");
    // The default of 5 becomes a Duration of five seconds.
    this.interval = Duration.ofSeconds(interval);
  }

  public Duration get() {
    return interval;
  }
}
