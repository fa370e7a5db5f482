/**
 * Gates this package behind the clustered datastore feature flag, which is off by default.
 */
@FeatureFlag(name = "nexus.datastore.clustered.enabled", enabledByDefault = false)
package com.telralix.nexus.distributed.internal.event.store;

import org.sonatype.nexus.common.app.FeatureFlag;
