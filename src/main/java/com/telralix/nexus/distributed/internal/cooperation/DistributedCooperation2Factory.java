/*
 * Supplies cooperation builders that produce cluster-wide DistributedCooperation2 instances when
 * clustered cooperation is on, and otherwise fall back to the inherited local cooperation. The
 * four settings come from properties with defaults (enabled true, 5 retries, 10s lag, 5m timeout).
 * They are passed unchanged to each instance, together with the shared registry. The priority
 * annotation asks Sisu to rank this factory ahead of other Cooperation2Factory bindings.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.sisu.Priority;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.cooperation2.datastore.DefaultCooperation2Factory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Distributed {@link Cooperation2Factory}.
 *
 */
@Singleton
@Named("distributed")
@Priority(Integer.MAX_VALUE)
public class DistributedCooperation2Factory
    extends DefaultCooperation2Factory
{
  private final Duration clusteredCooperationLag;

  private final boolean clusteredCooperationEnabled;

  private final Duration distributedTimeout;

  /**
   * Not checked here; a negative value is rejected by the DistributedCooperation2 constructor when
   * build runs.
   */
  private final int retries;

  private final DistributedCooperationRegistry distributedCooperationRegistry;

  @Inject
  public DistributedCooperation2Factory(
      final DistributedCooperationRegistry distributedCooperationRegistry,
      @Named("${nexus.clustered.cooperation.enabled:-true}") final boolean clusteredCooperationEnabled,
      @Named("${nexus.clustered.cooperation.retries:-5}") final int retries,
      @Named("${nexus.clustered.cooperation.lag:-10s}") final Duration clusteredCooperationLag,
      @Named("${nexus.clustered.cooperation.timeout:-5m}") final Duration distributedTimeout)
  {
    this.clusteredCooperationLag = checkNotNull(clusteredCooperationLag);
    this.distributedTimeout = checkNotNull(distributedTimeout);
    this.distributedCooperationRegistry = checkNotNull(distributedCooperationRegistry);

    this.clusteredCooperationEnabled = clusteredCooperationEnabled;
    this.retries = retries;
  }

  @Override
  public Builder configure() {
    // Each call returns a new builder bound to this factory, which supplies the settings used by
    // build.
    return new DistributedCooperation2Builder();
  }

  protected class DistributedCooperation2Builder
      extends DefaultCooperation2Builder
  {
    protected DistributedCooperation2Builder() {
      super(DistributedCooperation2Factory.this);
    }

    @Override
    public Cooperation2 build(final String id) {
      // Both the global property and this builder's own enabled flag must be true; if either is
      // false, the default cooperation is built instead.
      if (clusteredCooperationEnabled && enabled) {
        log.debug("Remote cooperation used for: {}", id);
        return new DistributedCooperation2(
            id,
            copy(),
            retries,
            distributedTimeout,
            clusteredCooperationLag,
            distributedCooperationRegistry);
      }

      return super.build(id);
    }

    @Override
    public Cooperation2 build(final Class<?> id, final String... keys) {
      if (clusteredCooperationEnabled && enabled) {
        log.debug("Remote cooperation used for: {}", id);
        // Same choice as the String overload; here stripGuice builds the scope from the class and
        // keys.
        return new DistributedCooperation2(
            stripGuice(id, keys),
            copy(),
            retries,
            distributedTimeout,
            clusteredCooperationLag,
            distributedCooperationRegistry);
      }

      return super.build(id, keys);
    }
  }
}
