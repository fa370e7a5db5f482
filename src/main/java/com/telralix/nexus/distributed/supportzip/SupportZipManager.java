/*
 * Contract for listing support zip records of active nodes, starting a zip on one node, reading
 * that node's record and clearing its history.
 */
package com.telralix.nexus.distributed.supportzip;

import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;

public interface SupportZipManager
{
  List<SupportZipInfoData> getActiveNodesSupportZipInfo();

  void generateNodeSupportZip(String nodeId, SupportZipGeneratorRequest request);

  Optional<SupportZipInfoData> getNodeSupportZipData(String nodeId);

  void clearSupportZipInfoHistory(String nodeId);
}
