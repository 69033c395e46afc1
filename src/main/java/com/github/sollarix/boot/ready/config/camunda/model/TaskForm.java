/*
 * Pairs a task name with the list of its form field definitions; Lombok supplies accessors,
 * constructors and a builder.
 */
package com.github.sollarix.boot.ready.config.camunda.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TaskForm {

  private String taskName;

  private List<FormFieldDefinition> fields;
}
