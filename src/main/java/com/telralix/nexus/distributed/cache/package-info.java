/**
 * Ties the package to the nexus.datastore.sql.cache.enabled feature flag.
 */
@FeatureFlag(name = "nexus.datastore.sql.cache.enabled")
package com.telralix.nexus.distributed.cache;

import org.sonatype.nexus.common.app.FeatureFlag;
