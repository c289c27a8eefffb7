package com.calnelor.business.org.context;

import com.calnelor.entity.OrgUserRel;

import java.util.Collection;

/**
 * 部门绑定用户
 */
public interface OrgBindUsers {

    /**
     * 绑定用户
     */
    void addBindingUserId(long userId);

    /**
     * 绑定多个用户
     */
    void addBindingUserIds(Collection<Long> userIds);

    /**
     * 解绑用户
     */
    void addUnbindingUserId(long userId);

    /**
     * 解绑多个用户
     */
    void addUnbindingUserIds(Collection<Long> userIds);

    /**
     * 绑定管理员
     */
    void addBindingAdminId(long adminId);

    /**
     * 绑定多个管理员
     */
    void addBindingAdmins(Collection<Long> adminIds);

    /**
     * 解绑管理员
     */
    void addUnbindingAdminId(long adminId);

    /**
     * 解绑多个管理员
     */
    void addUnbindingAdminIds(Collection<Long> adminIds);

    /**
     * 保存企业-用户关联关系
     */
    void addSavingUserRels(Collection<OrgUserRel> userRels);

    /**
     * 删除企业-用户关联关系
     */
    void addDeletingUserRels(Collection<OrgUserRel> userRels);
}
