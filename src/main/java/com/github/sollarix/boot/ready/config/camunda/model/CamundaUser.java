/*
 * Plain user record with an id and a role code; Lombok supplies accessors, both constructors and a
 * builder.
 */
package com.github.sollarix.boot.ready.config.camunda.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CamundaUser {

  private String id;

  private String roleCode;
}
