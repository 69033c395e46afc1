/*
 * Keeps a process-wide static registry of action entries keyed by code, plus a tree of action
 * groups built from group paths separated by ">". addAction stores the entry, splits its path,
 * creates or reuses one group node per segment, links each node under the previous one, and files
 * the entry in the deepest node. getActionGroupTree returns the nodes that have no parent name as
 * roots. The service module is stored once through setServiceModule and read back with
 * getServiceModule.
 */
package com.github.sollarix.boot.ready.config.rbac;

import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Actions {

    /**
     * 当前服务所属的 ServiceModule
     */
    private static ServiceModule module;

    /**
     * 所有的 action 信息，按 code 区分
     */
    private static final Map<String, ActionInfo> actionInfoMap = new HashMap<>();

    /**
     * action 分组的 层级 及其包含的 action
     */
    private static final Map<String, ActionGroupInfo> actionGroupMap = new TreeMap<>(
        Comparator.comparing(v -> v));

    static void setServiceModule(ServiceModule module) {
        Actions.module = module;
    }

    public static ServiceModule getServiceModule() {
        return module;
    }

    /**
     * 根据 code, 获取 ActionInfo
     */
    public static final ActionInfo getByCode(String actionCode) {
        // Returns null when no action with this code has been added.
        return actionInfoMap.get(actionCode);
    }

    /**
     * 所有的 action 信息，按 code 排序
     */
    public static final List<ActionInfo> getAllActions() {
        // Builds a new list on each call, sorted by code, so callers may change it without
        // touching the registry.
        return actionInfoMap.values().stream().sorted(Comparator.comparing(ActionInfo::getCode)).collect(Collectors.toList());
    }

    /**
     * 加入一个 action 信息
     */
    static void addAction(String groupName, ActionInfo actionInfo) {
        // 添加到 map 中，按 code 区分
        actionInfoMap.put(actionInfo.getCode(), actionInfo);

        // 解析 groupName 生成 树形 结构
        String parent = null;
        // A null or blank groupName yields an empty list, so the loop below never runs and the
        // action is only reachable through actionInfoMap.
        List<String> groups = parseGroups(groupName);
        ActionGroupInfo lastGroup = null;
        for (int i = 0, len = groups.size(); i < len; i++) {
            String name = groups.get(i);
            // Group names are global keys, so the same segment name under two different parents
            // reuses one node, which keeps the parentGroupName it was first created with.
            ActionGroupInfo group = Optional.ofNullable(actionGroupMap.get(name))
                .orElse(
                    ActionGroupInfo.builder()
                        .groupName(name)
                        .parentGroupName(parent)
                        .groups(new ArrayList<>())
                        .actions(new TreeSet<>(Comparator.comparing(v -> v.getCode())))
                        .build()
                );
            lastGroup = group;
            Optional.ofNullable(null == parent ? null : actionGroupMap.get(parent))
                .ifPresent(p -> {
                    // This check stops a second action with the same path from adding the same
                    // child twice; only direct children are linked.
                    if (!p.containsGroup(group.getGroupName())) { // 只包含直接子层级
                        p.getGroups().add(group);
                    }
                });
            // For "A>B", A is stored with no parent, then B is stored with parent A and added to
            // A's groups.
            parent = name;
            actionGroupMap.put(name, group);
        }
        // lastGroup stays null only when the path had no segments; the group's TreeSet is keyed by
        // code, so a code already in that group is not added again.
        if (!Objects.isNull(lastGroup)) {
            lastGroup.getActions().add(actionInfo);
        }
    }

    /**
     * @return ActionOrGroup 树形菜单
     */
    public static List<ActionGroupInfo> getActionGroupTree() {
        // The TreeMap yields the root groups ordered by name; a group is a root when its parent
        // name is null or empty.
        return actionGroupMap.values()
            .stream()
            .filter(v -> StringUtil.isNullOrEmpty(v.getParentGroupName()))
            .collect(Collectors.toList());
    }

    /**
     * 目标：
     * <br/>
     * 输入：
     * A>B>C>D
     * <br/>
     * 输出：
     * 1. A
     * 2. B
     * 3. C
     * 4. D
     */
    private static List<String> parseGroups(String groupName) {
        if (StringUtil.isNullOrEmptyTrimed(groupName)) {
            return ImmutableList.of();
        }
        // Segments are not trimmed, so "A> >B" gives [A, B], while " A" and "A" become different
        // group keys.
        return Stream.of(groupName.split(">"))
            .filter(s -> !StringUtil.isNullOrEmptyTrimed(s))
            .collect(Collectors.toList());
    }
}
