package com.calnelor.business.file.controller.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Reply of a rerun: the job was started again (its state is read from the file store). It has no
 * fields and is written as an empty JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExcelFileStoreRerunRespVo implements Serializable {

    @Override
    public String toString() {
        return "ExcelFileStoreRerunRespVo()";
    }
}
