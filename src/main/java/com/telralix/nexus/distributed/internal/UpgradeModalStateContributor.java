/*
 * Adds two entries to the UI state: whether configuration enables the zero-downtime marketing
 * modal, and whether the current user should treat it as closed. Anonymous users always get
 * closed. For other users the flag comes from the global key-value entry written by
 * UpgradeModalResource.
 */
package com.telralix.nexus.distributed.internal;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.repository.content.kv.global.GlobalKeyValueStore;
import org.sonatype.nexus.repository.content.kv.global.NexusKeyValue;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;

@Singleton
@Named
public class UpgradeModalStateContributor extends ComponentSupport implements StateContributor
{
  private final boolean showModal;

  private static final String ZERO_DOWNTIME_MARKETING_MODAL_CLOSED = "zeroDowntimeMarketingModalClosed";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey;

  private final SecurityHelper securityHelper;

  /**
   * showModal is injected from the zero.downtime.marketing.modal property and is false when that
   * property is not set.
   */
  @Inject
  public UpgradeModalStateContributor(
      @Named("${zero.downtime.marketing.modal:-false}") final boolean showModal,
      final GlobalKeyValueStore globalKeyValueStore,
      final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey,
      final SecurityHelper securityHelper)
  {
    this.showModal = showModal;
    this.globalKeyValueStore = globalKeyValueStore;
    this.zeroDownTimeUpgradeModalKey = zeroDownTimeUpgradeModalKey;
    this.securityHelper = securityHelper;
  }

  @Override
  public Map<String, Object> getState() {
    boolean isAnonymous = AnonymousHelper.isAnonymous(securityHelper.subject());
    boolean modalClosed;
    if (isAnonymous) {
        modalClosed = true;
    }
    else {
      String key = zeroDownTimeUpgradeModalKey.getZeroDowntimeMarketingModalKey();
      // An empty key counts as closed without a lookup; a missing entry counts as open, so the
      // modal shows until the PUT stores true.
      modalClosed = key.equals("") || globalKeyValueStore.getKey(key).map(NexusKeyValue::getAsBoolean).orElse(false);
    }
    return ImmutableMap.of(
        "zero.downtime.marketing.modal", showModal,
        ZERO_DOWNTIME_MARKETING_MODAL_CLOSED, modalClosed);
  }
}
