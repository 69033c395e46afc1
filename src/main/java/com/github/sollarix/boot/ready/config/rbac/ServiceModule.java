/*
 * Runtime-retained type annotation giving a name and a code; Actions holds one instance of it as
 * the module of the current service.
 */
package com.github.sollarix.boot.ready.config.rbac;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceModule {

    String name();

    String code();
}
