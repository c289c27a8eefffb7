/*
 * Base for imported spreadsheet rows carrying an action column, which validation limits to the two
 * action constants and forbids being blank; subclasses add their own columns and use isNew to tell
 * creation rows from update rows.
 */
package com.calnelor.business.tenant.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;

public abstract class ExcelImportData extends DataRow implements Serializable {

    public static final String ACTION_NEW = "新建";

    public static final String ACTION_UPDATE = "修改";

    /**
     * 操作｜新建，修改
     */
    @ExcelProperty("操作")
    @StringInclude(message = "操作 应该为: {新建,修改}", range = {ACTION_NEW, ACTION_UPDATE})
    @NotBlank(message = "操作不能为空")
    protected String action;

    /**
     * Trimming lets a cell with stray spaces around ACTION_NEW still match it in isNew.
     */
    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    /**
     * Three-way result: null when no action is set, true only for ACTION_NEW, and false for
     * ACTION_UPDATE or any other text, so callers must check for null before unboxing.
     */
    public Boolean isNew() {
        if (this.action == null) {
            return null;
        } else if (ACTION_NEW.equals(this.action)) {
            return true;
        } else {
            return false;
        }
    }

    public String getAction() {
        return action;
    }

    /**
     * Names the action property as a constant so callers need not repeat the string literal.
     */
    public static final class Fields {

        public static final String action = "action";

        private Fields() {
        }

    }
}
