/*
 * Asynchronous company batch-import response object; it adds only a fixed toString to its
 * import-file base.
 */
package com.calnelor.business.company.controller.vo;

import com.calnelor.business.file.controller.vo.ImportFileRespVo;

import io.swagger.annotations.ApiModel;

/**
 * 公司批导入异步返回结果vo
 */
@ApiModel("公司批导入异步")
public class CompanyImportExcelRespVo  extends ImportFileRespVo {
    @Override
    public String toString() {
        return "CompanyImportExcelRespVo()";
    }
}
