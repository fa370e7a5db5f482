/*
 * Exposes an authenticated PUT endpoint that records whether the user closed the zero-downtime
 * marketing modal. The request's boolean is written as a BOOLEAN entry in the global key-value
 * store. It goes under the key supplied by ZeroDownTimeUpgradeModalKey, the same key
 * UpgradeModalStateContributor reads back.
 */
package com.telralix.nexus.distributed.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.content.kv.global.GlobalKeyValueStore;
import org.sonatype.nexus.repository.content.kv.global.NexusKeyValue;
import org.sonatype.nexus.repository.content.kv.global.ValueType;
import org.sonatype.nexus.rest.Resource;

@Named
@Singleton
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path(UpgradeModalResource.RESOURCE_PATH)
public class UpgradeModalResource
    extends ComponentSupport
    implements Resource
{
  public static final String RESOURCE_PATH = "internal/ui/upgradeModalOpened";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey;

  @Inject
  public UpgradeModalResource(
      final GlobalKeyValueStore globalKeyValueStore,
      final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey)
  {
    this.globalKeyValueStore = globalKeyValueStore;
    this.zeroDownTimeUpgradeModalKey = zeroDownTimeUpgradeModalKey;
  }

  /**
   * Requires the nexus:* permission as well as login; the entry is global, not per user, so one
   * call changes the value every non-anonymous user reads.
   */
  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public void updateZeroDowntimeMarketingModalState(@NotNull @Valid final UpgradeModalStateApiRequest upgradeModalStateApiRequest) {
    NexusKeyValue kv = new NexusKeyValue();
    kv.setKey(zeroDownTimeUpgradeModalKey.getZeroDowntimeMarketingModalKey());
    kv.setType(ValueType.BOOLEAN);
    // A null field in the request body is passed through as the value unchanged.
    kv.setValue(upgradeModalStateApiRequest.getZeroDowntimeMarketingModalClosed());
    globalKeyValueStore.setKey(kv);
  }
}
