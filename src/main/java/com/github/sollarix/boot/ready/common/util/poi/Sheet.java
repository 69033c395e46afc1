/*
 * Selects the worksheet by exact name after trimming value; when absent or empty the first sheet
 * is used, and an unmatched name throws.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明在类上，标识工作表。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Sheet {

  String value() default "";
}
