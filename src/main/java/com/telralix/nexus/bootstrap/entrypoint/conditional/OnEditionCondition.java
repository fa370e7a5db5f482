/*
 * Decides whether a bean annotated with ConditionalOnEdition is registered, by looking up the
 * annotation attribute named after the configured edition.
 */
package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches {@link ConditionalOnEdition} against the {@code nexus.edition} setting.
 */
public class OnEditionCondition
    implements Condition
{
  @Override
  public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
    Map<String, Object> flags = metadata.getAnnotationAttributes(ConditionalOnEdition.class.getName());
    String edition = context.getEnvironment().getProperty("nexus.edition", "community");
    // The edition is used as the attribute name. With pro = true and edition "pro", the lookup
    // gives TRUE and the bean registers. The default "community" has no attribute, so the lookup
    // gives null and there is no match.
    return Boolean.TRUE.equals(flags.get(edition));
  }
}
