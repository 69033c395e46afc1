package com.github.sollarix.boot.ready.config.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the method under a distributed lock. The key is the class and method name, plus the
 * evaluated expression when value is set. A blank value puts the whole method under one lock.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Lock {

    /**
     * 支持对方法参数值采用 SpEL 表达式，别名为 "a"。例如:
     * <pre>
     * // 对非基本参数值求 hashcode
     * {@code @Lock("a[0].hashCode()")}
     * public void method0(User user) {
     *     // TODO
     * }
     *
     * {@code @Lock("a[0]")}  // 当然字符串、数字、布尔类型参数也支持
     * public void method1(String name) {
     *     // TODO
     * }
     *
     * // 也可以混在一起
     * {@code @Lock("a[0].hashCode() + a[1]")}
     * public void method2(User user, String name) {
     *     // TODO
     * }
     * </pre>
     *
     * @return 锁的 key 表达式
     */
    String value() default "";
}
