/*
 * A serializable pair of strings returned by the business-type list endpoint: a display name and a
 * type value.
 */
package com.calnelor.business.file.controller.vo;

import java.io.Serializable;

public class ExcelBusinessTypeRespVo implements Serializable {
    // 业务类型描述
    private String businessName;
    // 业务名称
    private String businessType;

    public ExcelBusinessTypeRespVo() {
    }

    /**
     * The controller passes the type's business name first and its getName() value second, so this
     * order must match that call.
     */
    public ExcelBusinessTypeRespVo(String businessName, String businessType) {
        this.businessName = businessName;
        this.businessType = businessType;
    }

    public void setBusinessName(final String businessName) {
        this.businessName = businessName;
    }

    public void setBusinessType(final String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getBusinessType() {
        return businessType;
    }

    @Override
    public String toString() {
        // Builds the text from the getters, so an overriding getter changes what is printed.
        return "ExcelBusinessTypeRespVo(businessName=" + this.getBusinessName() + ", businessType=" + this.getBusinessType() + ")";
    }
}
