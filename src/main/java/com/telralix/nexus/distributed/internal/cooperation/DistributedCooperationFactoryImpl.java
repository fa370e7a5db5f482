/*
 * Builds cooperation objects that coordinate through the distributed registry when cluster
 * cooperation is switched on, and otherwise falls back to the local behaviour inherited from
 * DefaultCooperation2Factory. configure() returns an inner builder that reads this factory's
 * stored settings and passes them unchanged, with a copy of the builder's config, to each
 * DistributedCooperationImpl it creates.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import com.google.common.base.Preconditions;

import java.time.Duration;

import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.cooperation2.datastore.DefaultCooperation2Factory;

public class DistributedCooperationFactoryImpl
    extends DefaultCooperation2Factory
{
  private final Duration clusteredCooperationLag;

  private final boolean clusteredCooperationEnabled;

  private final Duration distributedTimeout;

  private final int retries;

  private final DistributedCooperationRegistry distributedCooperationRegistry;

  public DistributedCooperationFactoryImpl(
      final DistributedCooperationRegistry distributedCooperationRegistry,
      final boolean clusteredCooperationEnabled,
      final int retries,
      final Duration clusteredCooperationLag,
      final Duration distributedTimeout)
  {
    // A null duration or registry fails here. Retries is range-checked only later, when
    // DistributedCooperationImpl rejects values below zero.
    this.clusteredCooperationLag = Preconditions.checkNotNull(clusteredCooperationLag);
    this.distributedTimeout = Preconditions.checkNotNull(distributedTimeout);
    this.distributedCooperationRegistry = Preconditions.checkNotNull(distributedCooperationRegistry);
    this.clusteredCooperationEnabled = clusteredCooperationEnabled;
    this.retries = retries;
  }

  @Override
  public Cooperation2Factory.Builder configure() {
    return new DistributedCooperation2Builder();
  }

  protected class DistributedCooperation2Builder
      extends DefaultCooperation2Factory.DefaultCooperation2Builder
  {
    protected DistributedCooperation2Builder() {
      // Ties the inherited builder state to this factory instance.
      super(DistributedCooperationFactoryImpl.this);
    }

    @Override
    public Cooperation2 build(final String id) {
      // Both switches must be true: the global clusteredCooperationEnabled setting and the
      // builder's own enabled flag. If either is false, the parent builds a local cooperation.
      if (clusteredCooperationEnabled && enabled) {
        log.debug("Remote cooperation used for: {}", id);
        return new DistributedCooperationImpl(id,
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
        // The class and keys are turned into the string scope through stripGuice before the
        // distributed object is created.
        return new DistributedCooperationImpl(stripGuice(id, keys),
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
