/*
 * Marks a method whose call deletes the Redis cache entries named by its key expressions.
 */
package com.github.sollarix.boot.ready.common.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExpireCache {

    /**
     * Each entry is evaluated against the call arguments into one Redis key.
     */
    String[] key();

    String condition() default "true";

    ExpireAround expireAround() default ExpireAround.AFTER;
}
