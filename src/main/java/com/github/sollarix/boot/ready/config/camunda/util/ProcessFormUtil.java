/*
 * Builds a TaskForm (a node's name plus its parsed field definitions) from the deployed BPMN
 * model, either for a running task or for the node after the start event of a process key. Both
 * public entry points first resolve a ProcessDefinition, then hand off to the private getTaskForm.
 * That method finds the activity and reads its input parameter named Keys.TASK_FORM_KEY, whose map
 * entries become fields through FormFieldParser.parseField. The injected RepositoryService must be
 * a RepositoryServiceImpl, because the parsed model is read from it.
 */
package com.github.sollarix.boot.ready.config.camunda.util;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.github.sollarix.boot.ready.config.camunda.Keys;
import com.github.sollarix.boot.ready.config.camunda.model.FormFieldDefinition;
import com.github.sollarix.boot.ready.config.camunda.model.TaskForm;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.impl.RepositoryServiceImpl;
import org.camunda.bpm.engine.impl.core.variable.mapping.InputParameter;
import org.camunda.bpm.engine.impl.core.variable.mapping.IoMapping;
import org.camunda.bpm.engine.impl.core.variable.mapping.value.MapValueProvider;
import org.camunda.bpm.engine.impl.core.variable.mapping.value.ParameterValueProvider;
import org.camunda.bpm.engine.impl.el.ElValueProvider;
import org.camunda.bpm.engine.impl.pvm.PvmActivity;
import org.camunda.bpm.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 获取流程定义表单详情工具类。
 */
@Component
public class ProcessFormUtil {

    private static final Logger log = LoggerFactory.getLogger(ProcessFormUtil.class);

    @Resource
    private RepositoryService repositoryService;
    @Resource
    private TaskService taskService;

    /**
     * Uses the latest active version of the process definition with this key, with no task yet, so
     * the form comes from the first node after the start event. Returns null when the key has no
     * deployed definition or its latest version is suspended.
     */
    public TaskForm getStarterTaskForm(String processDefKey) {
        ProcessDefinition processDef = repositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(processDefKey).active().latestVersion().singleResult();
        if(null == processDef) {
            return null;
        }
        return getTaskForm(processDef, null);
    }

    /**
     * Returns null when no task has this id. The definition is then looked up by its exact id with
     * no active filter, so the form comes from the version the task is running on, even if that
     * version is suspended or newer versions exist.
     */
    public TaskForm getTaskForm(String taskId) {
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if(null == task) {
            return null;
        }
        ProcessDefinition processDef = repositoryService.createProcessDefinitionQuery()
                .processDefinitionId(task.getProcessDefinitionId()).singleResult();
        return getTaskForm(processDef, task.getTaskDefinitionKey());
    }

    /**
     * An empty or null taskDefId selects the start-event path; any other value is looked up as an
     * activity id. This method is read-only: it only inspects the cached model and never starts or
     * changes anything.
     */
    private TaskForm getTaskForm(ProcessDefinition processDef, String taskDefId) {
        ReadOnlyProcessDefinition processDefinition = ((RepositoryServiceImpl) repositoryService).
                getDeployedProcessDefinition(processDef.getId());
        // The start-event search below only scans this list, unlike findActivity in the other
        // branch.
        List<? extends PvmActivity> activities = processDefinition.getActivities();

        ActivityImpl targetActivity;
        if(StringUtil.isNullOrEmpty(taskDefId)) {
            // 未指定任务时，取唯一出口的开始事件之后的第一个节点
            targetActivity = (ActivityImpl) activities.stream()
                    .filter(activity -> "startEvent".equals(activity.getProperties().toMap().get("type"))
                            && CollectionUtil.isNullOrEmpty(activity.getIncomingTransitions())
                            && !CollectionUtil.isNullOrEmpty(activity.getOutgoingTransitions())
                            && activity.getOutgoingTransitions().size() == 1)
                    .findFirst().orElse(null);

            if(null == targetActivity) {
                log.warn("无法找到流程节点: {}", processDef.getKey());
                return null;
            }
            // The form belongs to the destination of the start event's single outgoing flow, not
            // to the start event itself; a start event with two outgoing flows was rejected by the
            // filter above.
            targetActivity = (ActivityImpl) targetActivity.getOutgoingTransitions().get(0).getDestination();
        } else {
            // findActivity also searches nested scopes such as embedded subprocesses.
            targetActivity = (ActivityImpl) processDefinition.findActivity(taskDefId);
        }

        // Here this mainly catches a taskDefId that names no activity in the definition.
        if(null == targetActivity) {
            log.warn("无法找到流程节点: {}", processDef.getKey());
            return null;
        }
        IoMapping ioMapping = targetActivity.getIoMapping();
        if(null == ioMapping) {
            // With no IO mapping, fields is left at the builder's default instead of being set to
            // an empty list as in the missing-parameter case below, so callers may see the two
            // cases differently.
            return TaskForm.builder().taskName(targetActivity.getName()).build();
        }

        List<InputParameter> inputParameters = ioMapping.getInputParameters();
        // Only the first parameter with the form key and a map value counts; a parameter with that
        // name but a list, script or plain value is ignored as if absent.
        InputParameter inputParameter = inputParameters.stream()
                .filter(parameter -> Objects.equals(parameter.getName(), Keys.TASK_FORM_KEY) &&
                        parameter.getValueProvider() instanceof MapValueProvider)
                .findFirst().orElse(null);
        if(null == inputParameter) {
            return TaskForm.builder().taskName(targetActivity.getName()).fields(ImmutableList.of()).build();
        }
        MapValueProvider valueProvider = (MapValueProvider) inputParameter.getValueProvider();
        // Fields come out in the order in which this TreeMap sorts its provider keys, which is not
        // necessarily the order written in the BPMN.
        TreeMap<ParameterValueProvider, ParameterValueProvider> map = valueProvider.getProviderMap();
        List<FormFieldDefinition> result = new LinkedList<>();
        for(Map.Entry<ParameterValueProvider, ParameterValueProvider> entry : map.entrySet()) {
            // Both key and value must be ElValueProvider, or the cast throws ClassCastException.
            // The raw expression text is passed on without evaluation, so a value such as ${x}
            // reaches parseField as that literal text.
            String fieldName = ((ElValueProvider) entry.getKey()).getExpression().getExpressionText();
            String fieldDef = ((ElValueProvider) entry.getValue()).getExpression().getExpressionText();
            FormFieldDefinition fieldDefinition = FormFieldParser.parseField(fieldName, fieldDef);
            result.add(fieldDefinition);
        }

        return TaskForm.builder().taskName(targetActivity.getName()).fields(result).build();
    }
}
