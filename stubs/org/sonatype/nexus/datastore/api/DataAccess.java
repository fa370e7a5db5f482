// Stand-in for the host's DAO marker: every MyBatis DAO interface extends it.
package org.sonatype.nexus.datastore.api;

public interface DataAccess
{
}
