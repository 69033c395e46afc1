/*
 * Lists header rows whose cells are all scanned for column mappings; without dataStartRow, data
 * begins one past the last listed row.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明在类上，表示表头跨多行，一般用于复杂表头，声明表头组件所在的多个行号。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RangeHeader {

  RowRange[] value();

  /**
   * 数据所在行。若不指定此项，则默认为最后一行表头+1。
   */
  int dataStartRow() default -1;
}
