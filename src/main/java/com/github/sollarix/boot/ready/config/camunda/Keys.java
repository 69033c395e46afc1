/*
 * Names for process variables and the task form key, kept as shared constants so that readers and
 * writers use the same strings.
 */
package com.github.sollarix.boot.ready.config.camunda;

public class Keys {

    /**
     * 流程变量中的提交人ID.
     */
    public static final String STARTER_USER_ID_KEY = "starterUserId";

    /**
     * 流程变量中的部门ID.
     */
    public static final String DEPT_ID_KEY = "deptId";

    /**
     * 前端表单key.
     */
    public static final String TASK_FORM_KEY = "TASK_FORM";
}
