/**
 * Gates this package behind the clustered datastore flag, off by default.
 */
@FeatureFlag(name = "nexus.datastore.clustered.enabled", enabledByDefault = false)
package com.telralix.nexus.distributed.cooperation;

import org.sonatype.nexus.common.app.FeatureFlag;
