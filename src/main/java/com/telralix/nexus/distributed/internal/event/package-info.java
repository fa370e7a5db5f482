/**
 * Declares the package's clustered datastore feature flag, off by default.
 */
@FeatureFlag(name = "nexus.datastore.clustered.enabled", enabledByDefault = false)
package com.telralix.nexus.distributed.internal.event;

import org.sonatype.nexus.common.app.FeatureFlag;
