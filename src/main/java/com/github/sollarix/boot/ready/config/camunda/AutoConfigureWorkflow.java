/*
 * Marker annotation for a configuration class. Placing it on a type makes Spring import
 * ProcessFormUtil and TaskRouteUtil, which enables the workflow helpers. It is retained at runtime
 * so Spring can read it.
 */
package com.github.sollarix.boot.ready.config.camunda;

import com.github.sollarix.boot.ready.config.camunda.util.ProcessFormUtil;
import com.github.sollarix.boot.ready.config.camunda.util.TaskRouteUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({ProcessFormUtil.class, TaskRouteUtil.class})
@Documented
public @interface AutoConfigureWorkflow {
}
