package com.telralix.nexus.licensing.ext;

/**
 * Where an installed licence came from.
 */
public enum LicenseSource
{
  USER,
  CACHE
}
