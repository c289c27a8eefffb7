package com.calnelor.business.messagebus.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * The company message of the Zeus payer bus: a company and its relation to a tenant.
 */
public interface ZeusCompany {

    interface Model {

        /**
         * Company message: the company and its tenant relation.
         */
        @Getter
        @Setter
        class CompanyRelModel {
            private CompanyModel company;
            private RelModel rel;
        }

        /**
         * Company Message Model
         */
        @Getter
        @Setter
        class CompanyModel {
            //外部系统主键 (the company id)
            private Long externalId;
            //公司名称
            private String companyName;
            //公司编码
            private String companyCode;
            //税号
            private String taxNum;
            //纳税人类型
            private Integer taxpayerType;
            //注册地址
            private String chineseAddress;
            //创建人
            private String createUserId;
            //修改人
            private String updateUserId;
            //创建时间 (yyyyMMddHHmmss)
            private String createTime;
            //修改时间 (yyyyMMddHHmmss)
            private String updateTime;

            // 去掉末尾三个字符后保存, as in the tenant message
            public void setUpdateTime(String updateTime) {
                if (StringUtils.isNotBlank(updateTime) && updateTime.length() > 14) {
                    this.updateTime = updateTime.substring(0, updateTime.length() - 3);
                } else {
                    this.updateTime = updateTime;
                }
            }

            public void setCreateTime(String createTime) {
                if (StringUtils.isNotBlank(createTime) && createTime.length() > 14) {
                    this.createTime = createTime.substring(0, createTime.length() - 3);
                } else {
                    this.createTime = createTime;
                }
            }
        }

        /**
         * The company's tenant relation.
         */
        @Getter
        @Setter
        class RelModel {
            //租户ID
            private Long tenantId;
            //用户ID
            private Long userId;
            //关联的公司ID
            private List<Long> list;
        }
    }
}
