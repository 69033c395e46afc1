/*
 * When present with value true, reading drops rows whose mapped cells are all empty, and writing
 * skips null list elements.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明在类上，表示写入excel时需要忽略空行。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IgnoreEmptyRow {

  boolean value() default true;
}
