// Stand-in for the host's user-not-found exception (checked).
package org.sonatype.nexus.security.user;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
