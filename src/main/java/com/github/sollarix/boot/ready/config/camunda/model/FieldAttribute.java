/*
 * Lombok value holder that pairs a FieldAttributeEnum constant with a typeName string, with
 * generated accessors, equals, hashCode, toString, both constructors and a builder.
 */
package com.github.sollarix.boot.ready.config.camunda.model;

import com.github.sollarix.boot.ready.config.camunda.enums.FieldAttributeEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FieldAttribute {

  private FieldAttributeEnum attributeType;

  private String typeName;
}
