// Stand-in for the host's deployment validator: checks at start that the deployment may run.
package org.sonatype.nexus.upgrade.datastore;

public interface DeploymentValidator
{
  void validate();
}
