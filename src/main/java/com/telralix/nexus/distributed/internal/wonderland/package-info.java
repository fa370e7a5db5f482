/**
 * Enables this package only when the clustered datastore flag is on.
 */
@FeatureFlag(name = "nexus.datastore.clustered.enabled", enabledByDefault = false)
package com.telralix.nexus.distributed.internal.wonderland;

import org.sonatype.nexus.common.app.FeatureFlag;
