/**
 * Annotates this package with the clustered-datastore feature flag name.
 */
@FeatureFlag(name = "nexus.datastore.clustered.enabled")
package com.telralix.nexus.distributed.internal.search.sql;

import org.sonatype.nexus.common.app.FeatureFlag;
