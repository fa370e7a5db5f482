/**
 * Gates this package behind the clustered datastore flag, using the annotation's default
 * enablement.
 */
@FeatureFlag(name = "nexus.datastore.clustered.enabled")
package com.telralix.nexus.distributed.event;

import org.sonatype.nexus.common.app.FeatureFlag;
