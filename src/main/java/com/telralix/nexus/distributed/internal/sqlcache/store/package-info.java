/**
 * Puts the package under the flag that also switches CacheStore on.
 */
@FeatureFlag(name = "nexus.datastore.sql.cache.enabled")
package com.telralix.nexus.distributed.internal.sqlcache.store;

import org.sonatype.nexus.common.app.FeatureFlag;
