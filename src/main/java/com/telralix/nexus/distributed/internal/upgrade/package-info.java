/**
 * Ties this package to the nexus.zero.downtime.enabled feature flag annotation.
 */
@FeatureFlag(name = "nexus.zero.downtime.enabled")
package com.telralix.nexus.distributed.internal.upgrade;

import org.sonatype.nexus.common.app.FeatureFlag;
