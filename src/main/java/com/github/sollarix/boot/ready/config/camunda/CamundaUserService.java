package com.github.sollarix.boot.ready.config.camunda;

import com.github.sollarix.boot.ready.config.camunda.model.CamundaUser;

import java.util.List;
import java.util.Map;

/**
 * 流程引擎用户模块扩展.
 *
 */
public interface CamundaUserService {

    /**
     * 根据用户id获取用户信息.
     * @param user 用户id
     * @return 用户信息
     */
    CamundaUser getUserById(String user);

    /**
     * 批量拉取用户信息.
     * @param user 用户id集合
     * @return 用户信息
     */
    Map<String, CamundaUser> getUserByIds(List<String> user);

    /**
     * 获取用户领导.
     * @param user 用户
     * @return 用户领导信息
     */
    CamundaUser getUserLeader(String user);

    /**
     * 获取用户的分管领导.
     * @param user 用户
     * @return 分管领导信息
     */
    CamundaUser getUserDeptLeader(String user);

    /**
     * 从用户集合中获取用户信息，如果用户集合为空，则返回默认用户.
     * @param user 用户集合
     * @return 用户信息
     */
    CamundaUser getUserByRolesWithDefaultUser(List<CamundaUser> user);

}
