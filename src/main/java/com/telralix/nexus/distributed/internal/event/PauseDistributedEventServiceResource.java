/*
 * Exposes POST endpoints under internal/test/distributed-events-service that pause, resume or
 * flush replication in DistributedEventProducer. The resource exists only when the
 * nexus.internal.ha.tests property is true. Each endpoint requires an authenticated caller with
 * the nexus:* permission, logs a warning and delegates to the producer. Pause makes later
 * scheduled polls skip their reads, and resume lets them read again. Flush forces one read
 * whatever the pause state.
 */
package com.telralix.nexus.distributed.internal.event;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.rest.Resource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Utility resource to pause, resume and flush distributed events for testing.
 */
@FeatureFlag(name = "nexus.internal.ha.tests")
@ConditionalOnProperty(name = "nexus.internal.ha.tests", havingValue = "true")
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Path("internal/test/distributed-events-service")
@Consumes({MediaType.APPLICATION_JSON})
public class PauseDistributedEventServiceResource
    extends ComponentSupport
    implements Resource
{

  private final DistributedEventProducer distributedEventProducer;

  @Inject
  public PauseDistributedEventServiceResource(final DistributedEventProducer distributedEventProducer) {
    this.distributedEventProducer = checkNotNull(distributedEventProducer);
    log.info("Pause distributed event service started");
  }

  @RequiresPermissions("nexus:*")
  @RequiresAuthentication
  @Path("flush")
  @POST
  public void flush() {
    // The flush runs on the request thread and returns only after the read and posting have
    // finished, waiting first if a scheduled poll already holds the producer's lock.
    log.warn("Flushing event producer");

    distributedEventProducer.flush();
  }

  @RequiresPermissions("nexus:*")
  @RequiresAuthentication
  @Path("pause")
  @POST
  public void pause() {
    // Only polls that start after this call are skipped; a read already in progress runs to
    // completion.
    log.warn("Pausing event producer");

    distributedEventProducer.pause();
  }

  @RequiresPermissions("nexus:*")
  @RequiresAuthentication
  @Path("resume")
  @POST
  public void resume() {
    log.warn("Resuming event producer");

    distributedEventProducer.resume();
  }
}
