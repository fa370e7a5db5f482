// Stand-in for the host's task form field: a setting shown for a task type.
package org.sonatype.nexus.formfields;

public interface FormField
{
}
