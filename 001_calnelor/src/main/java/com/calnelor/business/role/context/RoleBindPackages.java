/*
 * Declares how a role context gathers service package ids to bind or unbind, and the role–package
 * relation rows to insert or delete, one id or a collection at a time.
 */
package com.calnelor.business.role.context;

import com.calnelor.entity.RoleServicePackage;

import java.util.Collection;

public interface RoleBindPackages {
    void addBindingPackageId(long packageId);

    void addBindingPackageIds(Collection<Long> packageIds);

    void addUnbindingPackageId(long packageId);

    void addUnbindingPackageIds(Collection<Long> packageIds);

    void addInsertingPackageRels(Collection<RoleServicePackage> packageRels);

    void addDeletingPackageRels(Collection<RoleServicePackage> packageRels);
}
