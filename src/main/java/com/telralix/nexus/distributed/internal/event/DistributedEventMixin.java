/*
 * Jackson mix-in holder asking for a logical type name in serialized JSON.
 */
package com.telralix.nexus.distributed.internal.event;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class DistributedEventMixin {

}
