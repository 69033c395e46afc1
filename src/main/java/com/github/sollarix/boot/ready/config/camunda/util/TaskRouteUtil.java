/*
 * Picks the assignee for a user task from the text of the first candidate-user expression in its
 * deployed task definition. getTaskAssigneeType sorts that text by prefix into an assignment type,
 * and getTaskAssign dispatches on the type. Depending on the type it parses a user id or role list
 * from the text, or reads process variables and asks CamundaUserService for a leader or role
 * holder. The definition is re-read on every lookup, so getTaskAssign reads it twice, and the
 * injected RepositoryService must be a RepositoryServiceImpl.
 */
package com.github.sollarix.boot.ready.config.camunda.util;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.github.sollarix.boot.ready.config.camunda.CamundaUserService;
import com.github.sollarix.boot.ready.config.camunda.Keys;
import com.github.sollarix.boot.ready.config.camunda.enums.TaskAssignTypeEnum;
import com.github.sollarix.boot.ready.config.camunda.model.CamundaUser;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.impl.RepositoryServiceImpl;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.task.TaskDefinition;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 任务分配人获取工具类。
 */
@Component
public class TaskRouteUtil {

  private static final Logger log = LoggerFactory.getLogger(TaskRouteUtil.class);

  /**
   * Group 1 is the role code, which contains no '(', ')' or '^'; the optional group 3 is the text
   * inside the parentheses. For example, "HR(u7)" gives HR and u7, while "HR" gives HR and an
   * empty group 3.
   */
  private static final Pattern rolePattern = Pattern.compile("^([^(^)]+)(\\(([^)]*)\\))?$");

  @Resource
  private CamundaUserService camundaUserService;
  @Resource
  private TaskService taskService;
  @Resource
  private RepositoryService repositoryService;
  @Resource
  private RuntimeService runtimeService;

  /**
   * 根据任务分配参数，返回可用的流程指派人id。
   *
   * @param task 任务
   * @return 返回可用指派人id
   */
  public String getTaskAssign(Task task) {
    // LEADER and STARTER need the starterUserId variable, and DEPT_LEADER needs deptId. If it is
    // missing or empty, an IllegalStateException is thrown instead of returning null. If the
    // variable is not a String, the cast fails.
    TaskAssignTypeEnum type = getTaskAssigneeType(task);

    switch (type) {
      case NONE:
        return null;
      case SPECIFIC_USER:
        // For example, "#user: u1 " resolves to "u1", and "#user:" alone resolves to null.
        return parseTaskAssignUserId(getTaskCandidateUser(task));
      case ROLES:
        CamundaUser user = camundaUserService
                .getUserByRolesWithDefaultUser(parseTaskAssignRoleWithDefaultUser(getTaskCandidateUser(task)));
        return null == user ? null : user.getId();
      case LEADER:

        Map<String, Object> variables = taskService.getVariables(task.getId());
        String starter = (String) variables.get(Keys.STARTER_USER_ID_KEY);
        if (StringUtil.isNullOrEmpty(starter)) {
          throw new IllegalStateException("缺少流程参数: starterUserId");
        }
        user = camundaUserService.getUserLeader(starter);
        return null == user ? null : user.getId();
      case DEPT_LEADER:
        variables = taskService.getVariables(task.getId());
        String deptId = (String) variables.get(Keys.DEPT_ID_KEY);
        if (StringUtil.isNullOrEmpty(deptId)) {
          throw new IllegalStateException("缺少流程参数: deptId");
        }
        user = camundaUserService.getUserDeptLeader(deptId);
        return null == user ? null : user.getId();
      case STARTER:
        variables = taskService.getVariables(task.getId());
        starter = (String) variables.get(Keys.STARTER_USER_ID_KEY);
        if (StringUtil.isNullOrEmpty(starter)) {
          throw new IllegalStateException("缺少流程参数: starterUserId");
        }
        return starter;
    }

    // Reached only for an enum constant that has no case above.
    return null;
  }

  /**
   * 根据任务获取到任务候选人(assignee)
   *
   * @param task 任务
   * @return 任务候选人assignee
   */
  private String getTaskCandidateUser(Task task) {
    // With several candidate-user expressions, only the first in the set's iteration order is
    // used. The text is returned unevaluated, for example "#role:HR(u7)".
    ProcessInstance instance
            = runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).singleResult();
    ProcessDefinitionEntity deployedProcessDefinition = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
            .getDeployedProcessDefinition(instance.getProcessDefinitionId());
    Map<String, TaskDefinition> taskDefinitions = deployedProcessDefinition.getTaskDefinitions();
    TaskDefinition taskDefinition = taskDefinitions.get(task.getTaskDefinitionKey());
    Set<Expression> candidateUserIdExpressions = taskDefinition.getCandidateUserIdExpressions();
    if (CollectionUtil.isNullOrEmpty(candidateUserIdExpressions)) {
      return null;
    }
    return candidateUserIdExpressions.toArray(new Expression[0])[0].getExpressionText();
  }

  /**
   * 解析assignee字段，获取指定用户id
   *
   * @param assignee assignee字段
   * @return 返回用户id
   */
  public static String parseTaskAssignUserId(String assignee) {
    if (StringUtil.isNullOrEmpty(assignee)) {
      throw new IllegalArgumentException("流程定义错误: assignee不能为空");
    }
    // Everything after the six-character prefix is taken without checking the prefix, so the input
    // must already start with "#user:" (getTaskAssign checks this first). A shorter string throws
    // StringIndexOutOfBoundsException, and an all-blank id gives null.
    String userId = assignee.substring("#user:".length()).trim();
    return StringUtil.isNullOrEmptyTrimed(userId) ? null : userId;
  }

  /**
   * 解析assignee字段，获取指派的role列表，格式必须是 #role:ROLE_CODE(ROLE_DEFAULT_USER_ID)
   *
   * @param assignee assignee字段
   * @return 返回角色指派信息
   */
  public static List<CamundaUser> parseTaskAssignRoleWithDefaultUser(String assignee) {
    if (StringUtil.isNullOrEmpty(assignee)) {
      throw new IllegalArgumentException("流程定义错误: assignee不能为空");
    }
    // For example, "#role:HR(u7), FIN" splits into "HR(u7)" and " FIN". An empty list comes back
    // only when the rest is nothing but commas, such as "#role:,,", because split drops trailing
    // empty strings.
    String[] roleWithUsers = assignee.substring("#role:".length()).split(",");
    if (roleWithUsers.length == 0) {
      return ImmutableList.of();
    }

    List<CamundaUser> result = new LinkedList<>();
    for (String roleWithUser : roleWithUsers) {
      Matcher matcher = rolePattern.matcher(roleWithUser.trim());
      // replaceAll resets the matcher, so it can be called twice on the same input. If an entry
      // does not match the pattern, it is returned whole, so roleCode and id both equal the full
      // entry.
      String roleCode = matcher.replaceAll("$1");
      String userId = matcher.replaceAll("$3");
      result.add(CamundaUser.builder().roleCode(roleCode).id(userId).build());
    }
    return result;
  }

  /**
   * 获取任务分配类型。
   *
   * @param task 任务对象
   * @return 返回分配类型
   */
  public final TaskAssignTypeEnum getTaskAssigneeType(Task task) {
    // Checks are plain prefix tests in this order, so "#leaderX" counts as LEADER. Since
    // "#deptLeader" does not start with "#leader", the two stay distinct. Unknown text is treated
    // the same as no candidate.
    String assignee = getTaskCandidateUser(task);
    if (StringUtil.isNullOrEmpty(assignee)) {
      return TaskAssignTypeEnum.NONE;
    }
    if (assignee.startsWith("#user:")) {
      return TaskAssignTypeEnum.SPECIFIC_USER;
    }
    if (assignee.startsWith("#leader")) {
      return TaskAssignTypeEnum.LEADER;
    }
    if (assignee.startsWith("#deptLeader")) {
      return TaskAssignTypeEnum.DEPT_LEADER;
    }
    if (assignee.startsWith("#role:")) {
      return TaskAssignTypeEnum.ROLES;
    }
    if (assignee.startsWith("#starter")) {
      return TaskAssignTypeEnum.STARTER;
    }
    return TaskAssignTypeEnum.NONE;
  }
}
