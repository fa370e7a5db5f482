/*
 * Converts DistributedEvent values to and from raw JSON for a MyBatis type handler base class,
 * choosing the concrete event class by a fixed logical name. The overridden buildObjectMapper
 * applies a mixin to DistributedEvent, registers ten concrete event classes each under its own
 * name, and returns one static mapper. An event class that no register method adds has no name on
 * this mapper to be matched against, so new event types need a register method and a call here.
 */
package com.telralix.nexus.distributed.internal.event.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.telralix.nexus.distributed.internal.event.DistributedEventMixin;

import java.util.function.Supplier;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.datastore.mybatis.AbstractRawJsonTypeHandler;
import org.sonatype.nexus.distributed.event.service.api.DistributedEvent;
import org.sonatype.nexus.distributed.event.service.api.common.AuthorizationChangedDistributedEvent;
import org.sonatype.nexus.distributed.event.service.api.common.BlobStoreDistributedConfigurationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.DataStoreConfigurationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.JWTSecretChangedEvent;
import org.sonatype.nexus.distributed.event.service.api.common.PrivilegeConfigurationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.RepositoryCacheInvalidationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.RepositoryConfigurationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.RepositoryRemoteConnectionStatusEvent;
import org.sonatype.nexus.distributed.event.service.api.common.RoleConfigurationEvent;
import org.sonatype.nexus.distributed.event.service.api.common.SelectorConfigurationChangedEvent;

/**
 * Type handler for {@link DistributedEvent}.
 * Responsible for dynamic de-/serialization {@link DistributedEvent} to/from raw json obtains from database.
 *
 * !!!Register real events possible changes to it {@link DistributedEventTypeHandler#buildObjectMapper(Supplier)}!!!
 */
@Named
@Singleton
public class DistributedEventTypeHandler extends AbstractRawJsonTypeHandler<DistributedEvent> {

  /**
   * Static, so every instance of this handler and every call to buildObjectMapper configures and
   * returns this same mapper; it is built from a plain constructor and does not read the mapper
   * that buildObjectMapper receives.
   */
  private static final ObjectMapper RAW_OBJECT_MAPPER = new ObjectMapper();

  @Override
  protected ObjectMapper buildObjectMapper(final Supplier<ObjectMapper> nexusObjectMapper) {
    // Jackson treats the mixin's annotations as if they were declared on DistributedEvent, without
    // changing the event class itself; the subtypes registered below are resolved against
    // DistributedEvent.
    RAW_OBJECT_MAPPER.addMixIn(DistributedEvent.class, DistributedEventMixin.class);

    // The order of these registrations doesn't matter, since each one maps a distinct class to a
    // distinct name.
    registerRepositoryConfigurationEvent();
    registerPrivilegeConfigurationEvent();
    registerBlobStoreConfigurationEvent();
    registerRoleConfigurationEvent();
    registerDataStoreConfigurationEvent();
    registerAuthorizationChangedDistributedEvent();
    registerJWTSecretChangedEvent();
    registerRepositoryCacheEvent();
    registerRepositoryBlockStateChangedConfigurationEvent();
    registerSelectorConfigurationChangedEvent();
    // Returns the shared static mapper itself, so anything the caller changes on it is seen by all
    // users of this handler.
    return RAW_OBJECT_MAPPER;
  }

  private void registerRepositoryConfigurationEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(RepositoryConfigurationEvent.class, "RepositoryConfigurationEvent")
    );
  }

  private void registerPrivilegeConfigurationEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(PrivilegeConfigurationEvent.class, "PrivilegeConfigurationEvent")
    );
  }

  private void registerBlobStoreConfigurationEvent() {
    // The registered name differs from the class name, so the stored JSON carries the name given
    // here; changing this string would stop rows written under the old name from matching this
    // class.
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(BlobStoreDistributedConfigurationEvent.class, "BlobStoreConfigurationEvent")
    );
  }

  private void registerRoleConfigurationEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(RoleConfigurationEvent.class, "RoleConfigurationEvent")
    );
  }

  private void registerDataStoreConfigurationEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(DataStoreConfigurationEvent.class, "DataStoreConfigurationEvent")
    );
  }

  private void registerAuthorizationChangedDistributedEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(AuthorizationChangedDistributedEvent.class, "AuthorizationChangedDistributedEvent")
    );
  }

  private void registerJWTSecretChangedEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(JWTSecretChangedEvent.class, "JWTSecretChangedEvent")
    );
  }

  private void registerRepositoryCacheEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(RepositoryCacheInvalidationEvent.class, "RepositoryCacheInvalidationEvent")
    );
  }

  private void registerRepositoryBlockStateChangedConfigurationEvent() {
    // Despite the method name, this registers RepositoryRemoteConnectionStatusEvent under a name
    // equal to its class's simple name.
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(RepositoryRemoteConnectionStatusEvent.class, "RepositoryRemoteConnectionStatusEvent")
    );
  }

  private void registerSelectorConfigurationChangedEvent() {
    RAW_OBJECT_MAPPER.registerSubtypes(
        new NamedType(SelectorConfigurationChangedEvent.class, "SelectorConfigurationChangedEvent")
    );
  }
}
