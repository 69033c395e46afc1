/*
 * Binds each field attribute constant to a string key, returned by getName(), and of() finds the
 * constant that has a given key.
 */
package com.github.sollarix.boot.ready.config.camunda.enums;

import java.util.Objects;

public enum FieldAttributeEnum {

  TYPE("type"),

  LABEL("label"),

  REQUIRED("required"),

  REMARK("remark"),

  EXTRAS("extras"),

  COMPONENT_REFS("componentRefs");

  private final String name;

  FieldAttributeEnum(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Scans values() in declaration order; an unknown or null key gives null rather than an
   * exception.
   */
  public static FieldAttributeEnum of(String typeName) {
    for (FieldAttributeEnum value : values()) {
      if (Objects.equals(value.name, typeName)) {
        return value;
      }
    }
    return null;
  }
}
