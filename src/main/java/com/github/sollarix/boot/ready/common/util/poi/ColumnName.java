/*
 * Binds a field to the column whose trimmed header cell text equals value exactly; it cannot be
 * combined with ColumnIndex on one field.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明在字段上，用于将此字段映射到指定的列名称
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ColumnName {

  String value() default "";
}
