/*
 * Exposes an authenticated PUT endpoint that records whether the current user closed the
 * zero-downtime marketing modal. It is registered only when the pro edition condition holds and
 * nexus.zero.downtime.enabled is true. The key comes from ZeroDownTimeUpgradeModalKey, so each
 * user gets their own entry in the global key-value store. UpgradeModalStateContributor later
 * reads that same key to report the flag to the UI.
 */
package com.telralix.nexus.distributed.internal.upgrade.ui;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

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
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.kv.ValueType;
import org.sonatype.nexus.rest.Resource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path(UpgradeModalResource.RESOURCE_PATH)
@ConditionalOnProperty(
    name = "nexus.zero.downtime.enabled",
    havingValue = "true")
public class UpgradeModalResource
    extends ComponentSupport
    implements Resource
{
  public static final String RESOURCE_PATH = "internal/ui/upgradeModalOpened";
  
  private final GlobalKeyValueStore globalKeyValueStore;
  
  private final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey;
  
  @Inject
  public UpgradeModalResource(final GlobalKeyValueStore globalKeyValueStore, final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey) {
    this.globalKeyValueStore = globalKeyValueStore;
    this.zeroDownTimeUpgradeModalKey = zeroDownTimeUpgradeModalKey;
  }
  
  /**
   * Callers must be authenticated and hold the nexus:* permission, and the request body must be
   * present and pass validation before the method body runs.
   */
  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:*")
  public void updateZeroDowntimeMarketingModalState(@NotNull @Valid final UpgradeModalStateApiRequest upgradeModalStateApiRequest) {
    // The flag is saved as a BOOLEAN entry under the per-user key, which lets the reader in
    // UpgradeModalStateContributor turn it back into a boolean with getAsBoolean; a later PUT from
    // the same user writes to the same key again.
    NexusKeyValue kv = new NexusKeyValue();
    kv.setKey(zeroDownTimeUpgradeModalKey.getZeroDowntimeMarketingModalKey());
    kv.setType(ValueType.BOOLEAN);
    kv.setValue(upgradeModalStateApiRequest.getZeroDowntimeMarketingModalClosed());
    
    globalKeyValueStore.setKey(kv);
  }
}
