/*
 * Annotation for configuration classes that imports ActionScanner and ActionControllerAspect into
 * the Spring context; basePackages must be set, since it has no default value.
 */
package com.github.sollarix.boot.ready.config.rbac;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({ActionScanner.class, ActionControllerAspect.class})
@Documented
public @interface AutoConfigureRBAC {
    // 扫描 action 的包路径
    String[] basePackages();
}
