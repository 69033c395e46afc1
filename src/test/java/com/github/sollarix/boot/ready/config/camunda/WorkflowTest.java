/*
 * Boots a Camunda engine with the workflow auto-configuration and a stub user service, then checks
 * two helpers. ProcessFormUtil turns a task node into a TaskForm of field definitions.
 * TaskRouteUtil resolves who a task goes to. Form checks use the process key form, both before any
 * instance exists and while an instance moves from Fill in to Review. Routing checks start the key
 * route and look up each task by definition key, so every routed task must be active in that
 * instance at the same time.
 */
package com.github.sollarix.boot.ready.config.camunda;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.sollarix.boot.ready.config.camunda.enums.FormFieldTypeEnum;
import com.github.sollarix.boot.ready.config.camunda.model.CamundaUser;
import com.github.sollarix.boot.ready.config.camunda.model.FormFieldDefinition;
import com.github.sollarix.boot.ready.config.camunda.model.TaskForm;
import com.github.sollarix.boot.ready.config.camunda.util.ProcessFormUtil;
import com.github.sollarix.boot.ready.config.camunda.util.TaskRouteUtil;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

/**
 * The empty exclude property leaves no auto-configuration excluded, and job execution is off so no
 * background executor acts on the instances these tests start.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {"spring.autoconfigure.exclude=", "camunda.bpm.job-execution.enabled=false"})
class WorkflowTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @AutoConfigureWorkflow
    @Import(Users.class)
    static class App {
    }

    // Stub user directory: each lookup builds a user whose id spells out its input, so a test can
    // read from the assignee which lookup ran and with which argument.
    static class Users implements CamundaUserService {
        private static CamundaUser user(String id) {
            return CamundaUser.builder().id(id).build();
        }

        public CamundaUser getUserById(String user) {
            return user(user);
        }

        public Map<String, CamundaUser> getUserByIds(List<String> user) {
            return Collections.emptyMap();
        }

        public CamundaUser getUserLeader(String user) {
            return user("leader-of-" + user);
        }

        public CamundaUser getUserDeptLeader(String user) {
            return user("head-of-" + user);
        }

        public CamundaUser getUserByRolesWithDefaultUser(List<CamundaUser> roles) {
            // Uses only the first entry, as roleCode/id, so the byRole result ADMIN/u9 shows the
            // router passed a user with role code ADMIN and id u9; an empty list throws.
            return user(roles.get(0).getRoleCode() + "/" + roles.get(0).getId());
        }
    }

    @Autowired
    ProcessFormUtil forms;

    @Autowired
    TaskRouteUtil routes;

    @Autowired
    RuntimeService runtime;

    @Autowired
    TaskService tasks;

    // Shared expectations for the Fill in node, reached either from the process definition or from
    // a running task; its two fields may come in any order, so each is found by name.
    private static void assertFillForm(TaskForm form) {
        assertThat(form.getTaskName()).isEqualTo("Fill in");
        assertThat(form.getFields()).extracting(FormFieldDefinition::getFieldName).containsExactlyInAnyOrder("name", "age");
        FormFieldDefinition name = form.getFields().stream().filter(f -> f.getFieldName().equals("name")).findFirst().get();
        assertThat(name.getLabel()).isEqualTo("Name");
        assertThat(name.isRequired()).isTrue();
        assertThat(name.getType()).isEqualTo(FormFieldTypeEnum.Text);
        assertThat(name.getMinLength()).isEqualTo(2);
        assertThat(name.getMaxLength()).isEqualTo(20);
        FormFieldDefinition age = form.getFields().stream().filter(f -> f.getFieldName().equals("age")).findFirst().get();
        assertThat(age.getType()).isEqualTo(FormFieldTypeEnum.Integer);
        assertThat(age.getMax()).isEqualTo(new BigDecimal("150"));
    }

    @Test
    void starterFormIsTheFirstNodeAfterTheStart() {
        assertFillForm(forms.getStarterTaskForm("form"));
        // An unknown process key yields null rather than an exception.
        assertThat(forms.getStarterTaskForm("no-such-process")).isNull();
    }

    @Test
    void taskFormFollowsTheRunningTask() {
        String instance = runtime.startProcessInstanceByKey("form").getId();
        // singleResult needs exactly one active task here, and a new instance sits on Fill in.
        Task fill = tasks.createTaskQuery().processInstanceId(instance).singleResult();
        assertFillForm(forms.getTaskForm(fill.getId()));

        // Completing Fill in moves the instance to Review, a node with no fields, so its form has
        // a name but an empty field list.
        tasks.complete(fill.getId());
        Task review = tasks.createTaskQuery().processInstanceId(instance).singleResult();
        TaskForm form = forms.getTaskForm(review.getId());
        assertThat(form.getTaskName()).isEqualTo("Review");
        assertThat(form.getFields()).isEmpty();

        assertThat(forms.getTaskForm("no-such-task")).isNull();
    }

    // Finds the active task with the given definition key in the instance; singleResult fails if
    // more than one matches and gives null if none does.
    private Task task(String instance, String key) {
        return tasks.createTaskQuery().processInstanceId(instance).taskDefinitionKey(key).singleResult();
    }

    @Test
    void candidateUsersRouteTheTask() {
        // Starter s1 and department d1 feed the rules: the leader rule is given the starter, while
        // the department-leader rule is given the department id, as head-of-d1 shows.
        String instance = runtime.startProcessInstanceByKey("route",
                ImmutableMap.of(Keys.STARTER_USER_ID_KEY, "s1", Keys.DEPT_ID_KEY, "d1")).getId();
        assertThat(routes.getTaskAssign(task(instance, "byUser"))).isEqualTo("u1");
        assertThat(routes.getTaskAssign(task(instance, "byRole"))).isEqualTo("ADMIN/u9");
        assertThat(routes.getTaskAssign(task(instance, "byLeader"))).isEqualTo("leader-of-s1");
        assertThat(routes.getTaskAssign(task(instance, "byStarter"))).isEqualTo("s1");
        assertThat(routes.getTaskAssign(task(instance, "byDeptLeader"))).isEqualTo("head-of-d1");
        // A task with no candidate rule has no assignee.
        assertThat(routes.getTaskAssign(task(instance, "byNobody"))).isNull();
    }

    @Test
    void missingProcessVariablesAreReported() {
        // Started without variables, each rule that reads one throws IllegalStateException naming
        // the missing key; the leader rule also needs the starter id.
        String instance = runtime.startProcessInstanceByKey("route").getId();
        assertThatThrownBy(() -> routes.getTaskAssign(task(instance, "byLeader")))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining(Keys.STARTER_USER_ID_KEY);
        assertThatThrownBy(() -> routes.getTaskAssign(task(instance, "byStarter")))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining(Keys.STARTER_USER_ID_KEY);
        assertThatThrownBy(() -> routes.getTaskAssign(task(instance, "byDeptLeader")))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining(Keys.DEPT_ID_KEY);
    }
}
