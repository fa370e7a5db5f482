package com.telralix.nexus.licensing.ext;

/**
 * Posted when the node's licence is uninstalled.
 */
public class LicenseUninstallEvent
{
}
