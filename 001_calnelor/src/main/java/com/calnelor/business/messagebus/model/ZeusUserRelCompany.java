/*
 * Declares a nested model holding an operation type, a tenant id, a user id and a set of Long ids,
 * with Lombok getters and setters.
 */
package com.calnelor.business.messagebus.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Set;

public interface ZeusUserRelCompany {

    interface Model {

        @Getter
        @Setter
        class ZeusUserRelCompanyModel {
            //操作类型
            private String operationType;
            //租户ID
            private Long tenantId;
            //用户ID
            private Long userId;
            private Set<Long> list;
        }
    }
}
