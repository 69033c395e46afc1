/*
 * Six plain constants with no fields or methods.
 */
package com.github.sollarix.boot.ready.config.camunda.enums;

public enum TaskAssignTypeEnum {

  NONE,

  SPECIFIC_USER,

  LEADER,

  DEPT_LEADER,

  ROLES,

  STARTER;
}
