/*
 * Identifies one header row inside RangeHeader; ExcelUtil fetches that row by its row value and
 * passes each of its cells to field mapping.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RowRange {

  /**
   * 表头行
   */
  int row();

  /**
   * 表头起始列
   */
  int from() default 0;

  /**
   * 表头结束列
   */
  int to() default -1;
}
