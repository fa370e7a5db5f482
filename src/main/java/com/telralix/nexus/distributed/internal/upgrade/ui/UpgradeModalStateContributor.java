/*
 * Adds two entries to the UI state: whether the zero-downtime marketing modal is enabled at all,
 * taken from zero.downtime.marketing.modal (default false), and whether the current user has
 * closed it. Anonymous subjects always count as closed. For everyone else, the per-user key from
 * ZeroDownTimeUpgradeModalKey is looked up in the global key-value store, where
 * UpgradeModalResource writes it. The bean exists only under the pro edition condition with
 * nexus.zero.downtime.enabled set to true.
 */
package com.telralix.nexus.distributed.internal.upgrade.ui;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Singleton
@Component
@ConditionalOnEdition(pro = true)
@ConditionalOnProperty(
    name = "nexus.zero.downtime.enabled",
    havingValue = "true")
public class UpgradeModalStateContributor
    extends ComponentSupport
    implements StateContributor
{
  private final boolean showModal;
  
  private static final String ZERO_DOWNTIME_MARKETING_MODAL_CLOSED = "zeroDowntimeMarketingModalClosed";
  
  private final GlobalKeyValueStore globalKeyValueStore;
  
  private final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey;
  
  private final SecurityHelper securityHelper;
  
  @Inject
  public UpgradeModalStateContributor(@Value("${zero.downtime.marketing.modal:false}") final boolean showModal,
      final GlobalKeyValueStore globalKeyValueStore, final ZeroDownTimeUpgradeModalKey zeroDownTimeUpgradeModalKey,
      final SecurityHelper securityHelper)
  {
    this.showModal = showModal;
    this.globalKeyValueStore = globalKeyValueStore;
    this.zeroDownTimeUpgradeModalKey = zeroDownTimeUpgradeModalKey;
    this.securityHelper = securityHelper;
  }
  
  @Override
  public Map<String, Object> getState() {
    boolean modalClosed;
    if (AnonymousHelper.isAnonymous(securityHelper.subject())) {
      modalClosed = true;
    }
    else {
      // An empty key means there is no identifiable user, so the modal counts as closed. A stored
      // entry yields its boolean value, while a missing entry yields false; for example, a
      // signed-in user who never sent the PUT gets false.
      String key = zeroDownTimeUpgradeModalKey.getZeroDowntimeMarketingModalKey();
      modalClosed = key.equals("") || globalKeyValueStore.getKey(key)
          .map(keyValue -> keyValue.getAsBoolean())
          .orElse(false);
    }
    
    // Both values are returned on every call, and the enabled flag is passed through unchanged
    // whatever the user lookup found.
    return ImmutableMap.of("zero.downtime.marketing.modal", showModal, ZERO_DOWNTIME_MARKETING_MODAL_CLOSED,
        modalClosed);
  }
}
