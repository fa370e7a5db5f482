/*
 * Supplies the cluster-aware cooperation factory. The constructor reads four settings from
 * properties, builds one DistributedCooperationFactoryImpl from them and the registry, and
 * select() returns that same instance on every call. The bean is registered only when
 * nexus.datastore.clustered.enabled is "true" and the edition condition holds.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.time.Duration;

import javax.annotation.Priority;

import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.cooperation2.Cooperation2Selector;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Qualifier("distributed")
@Singleton
@Priority(0)
@Order(0)
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
@ConditionalOnEdition(pro = true, cloud = true)
public class DistributedCooperation2Selector
    implements Cooperation2Selector
{
  private final DistributedCooperationFactoryImpl distributedCooperationFactoryImpl;

  /**
   * Defaults apply when a property is absent: cooperation on, 5 retries, 10s lag and a 5m timeout.
   * With 500ms polling, 10s gives 20 result checks and 5m gives 600 lock checks.
   */
  public DistributedCooperation2Selector(
      final DistributedCooperationRegistry distributedCooperationRegistry,
      @Value("${nexus.clustered.cooperation.enabled:true}")
      final boolean clusteredCooperationEnabled,
      @Value("${nexus.clustered.cooperation.retries:5}")
      final int retries,
      @Value("${nexus.clustered.cooperation.lag:10s}")
      final Duration clusteredCooperationLag,
      @Value("${nexus.clustered.cooperation.timeout:5m}")
      final Duration distributedTimeout)
  {
    this.distributedCooperationFactoryImpl = new DistributedCooperationFactoryImpl(
        distributedCooperationRegistry,
        clusteredCooperationEnabled,
        retries,
        clusteredCooperationLag,
        distributedTimeout);
  }

  /**
   * The factory is built once in the constructor, so every caller shares it.
   */
  @Override
  public Cooperation2Factory select() {
    return distributedCooperationFactoryImpl;
  }
}
