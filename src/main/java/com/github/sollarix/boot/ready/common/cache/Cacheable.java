/*
 * Marks a method whose result the cache advice stores in Redis.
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
public @interface Cacheable {

    String key() default "";

    /**
     * Milliseconds; zero or less stores the entry with no expiry.
     */
    long ttl() default 0;

    String beforeCondition() default "true";

    String afterCondition() default "true";

    /**
     * Zero turns gzip off; otherwise JSON of at least this many bytes is gzipped.
     */
    long compressMinSize() default 0;
}
