/*
 * Putting this annotation on a class makes Spring register ActionScanner and
 * ActionControllerAspect through @Import; it is kept at runtime and allowed only on types.
 */
package com.github.sollarix.boot.ready.config.rbac;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 控制是否开启基于RBAC的权限控制
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({ActionScanner.class, ActionControllerAspect.class})
@Documented
public @interface AutoConfigureACL {

    // Required element with no default, so every use of the annotation must supply this package
    // array.
    String[] basePackages();

}
