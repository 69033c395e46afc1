package com.github.sollarix.boot.ready.config.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 尝试获取锁
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TryLock {

    /**
     * 锁的 key，参考 @Lock 注解
     *
     * @see Lock
     *
     * @return 此处的key
     */
    String value() default "";

    /**
     * 获取锁等待时间，默认3
     *
     * @return 默认值3
     */
    int waitTime() default 3;

    /**
     * 锁获取后的持有超时时间，默认3
     *
     * @return 默认值3
     */
    int leaseTime() default 3;

    /**
     * 时间单位，默认 java.util.concurrent.TimeUnit#SECONDS
     *
     * @return 默认值 TimeUnit#SECONDS
     */
    TimeUnit timeUnit() default TimeUnit.SECONDS;
}
