/*
 * Declares a nested tenant data model whose fields get Lombok getters and setters. The explicit
 * updateTime setter replaces the generated one and trims its input before storing it.
 */
package com.calnelor.business.messagebus.model;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

public interface ZeusTenant {

    interface Model {

        /**
         * Tenant Message Model
         *
         */
        @Getter
        @Setter
        class TenantModel {
            //主键
            private Long tenantId;
            //状态
            private String status;
            //租户编码
            private String tenantCode;
            //租户名称
            private String tenantName;
            //外部系统主键
            private Long externalId;
            //描述
            private String descInfo;
            //状态
            private String loginStatus;
            //状态
            private String contractStatus;
            //接口平台
            private String interfacePlantform;
            //安全邮箱
            private String securityEmail;
            //创建人
            private String createUserId;
            //修改人
            private String updateUserId;
            //当前已经使用的扩展列的个数
            private Integer usedExtColumnCount;
            //创建时间
            private String createTime;
            //修改时间
            private String updateTime;

            // 去掉末尾三个字符后保存
            public void setUpdateTime(String updateTime) {
                // A non-blank value loses its last three characters, e.g. "abcdefghij" is stored
                // as "abcdefg". Null or blank input leaves the previous value in place. A
                // non-blank value shorter than three characters makes substring throw.
                if (StringUtils.isNotBlank(updateTime)) {
                    this.updateTime = updateTime.substring(0, updateTime.length() - 3);
                }
            }
        }
    }
}
