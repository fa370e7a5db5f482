package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Registers the bean only when the edition the host runs as ({@code nexus.edition}: pro, cloud or
 * community) is one that this annotation flags.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(OnEditionCondition.class)
public @interface ConditionalOnEdition
{
  boolean pro() default false;

  boolean cloud() default false;
}
