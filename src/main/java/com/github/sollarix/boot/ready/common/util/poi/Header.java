package com.github.sollarix.boot.ready.common.util.poi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明类上，指示表头所在的行。行号必须在数据起始之前。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Header {

  /**
   * 表头所在行。
   */
  int value() default 0;

  /**
   * 数据所在行。若不指定此项，则默认为{@link #value()} + 1。
   */
  int dataStartRow() default -1;

}
