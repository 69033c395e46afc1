/*
 * Holds one parsed form field: its source text, name, label, flags and type, plus the constraints
 * for that type, such as length bounds, numeric range, boolean labels, options and file types.
 * Lombok generates accessors, constructors and a builder. isArray derives array-ness from
 * arrayLength alone.
 */
package com.github.sollarix.boot.ready.config.camunda.model;

import com.github.sollarix.boot.ready.config.camunda.enums.FormFieldTypeEnum;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One form field, as FormFieldParser reads it from its definition string.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FormFieldDefinition {

  /**
   * Keeps the definition text the field was parsed from.
   */
  private String definitionSource;

  private String fieldName;

  private String label;

  private boolean required;

  private String remark;

  private String extras;

  private String componentRefs;

  private FormFieldTypeEnum type;

  /**
   * Null for a scalar field; 0 for an array of any length.
   */
  private Integer arrayLength;

  private Integer minLength;

  private Integer maxLength;

  /**
   * BigDecimal keeps the bounds exact, so a max of 0.1 is not rounded the way a double would be.
   */
  private BigDecimal min;

  private BigDecimal max;

  private String trueLabel;

  private String falseLabel;

  private List<OptionItem> options;

  private List<String> fileTypes;

  /**
   * True whenever arrayLength is set, so 0 and 3 both count as arrays; only null marks a scalar
   * field.
   */
  public boolean isArray() {
    return null != arrayLength;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class OptionItem {

    private String value;

    private String label;
  }
}
