/*
 * Records the outcome of each row of one sheet, keyed by row index. success() and fail() both go
 * through row(), which reuses an existing Row for a repeated index, lets the latest status win and
 * merges the message text. The rows map is later read for the result workbook and the success
 * counts.
 */
package com.calnelor.business.excel.reader;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * single sheet message and object
 *
 */
public class MessageRow {

    /**
     * These two values are stored as row statuses and written into the result file; only SUCCESS
     * counts as a success in the summary.
     */
    public final static String SUCCESS = "成功";
    public final static String FAIL="失败";

    private String sheetName;
    private Map<Integer, MessageRow.Row> rows;

    public MessageRow(String sheetName){
        this.sheetName = sheetName;
        this.rows = new HashMap<>();
    }

    public MessageRow fail(Integer index, String message){
        row(index, FAIL, message);

        return this;
    }

    public void putAll(Map<Integer, MessageRow.Row> rows){
        this.rows.putAll(rows);
    }

    public Map<Integer, MessageRow.Row> getRows(){
        return this.rows;
    }

    public MessageRow success(Integer index){
        row(index, SUCCESS, "");
        return this;
    }

    /**
     * Synchronized on this MessageRow, so concurrent calls for the same index merge rather than
     * overwrite; for example fail(5,"a") then fail(5,"b") leaves one message "a;b" with status
     * FAIL.
     */
    private synchronized void row(Integer index, String status, String message){
        MessageRow.Row row;
        if(this.rows.containsKey(index)){
            row = this.rows.get(index);
        }else{
            row = new MessageRow.Row();
        }

        row.setIndex(index);
        row.setStatus(status);
        // The old joined text plus the new message replaces the list, so after a merge it holds
        // one entry; success() after a failure leaves "a;" because its message is empty.
        if(StringUtils.isNotBlank(row.getMessage())){
            message = StringUtils.appendIfMissing(row.getMessage(), ";") + message;
            row.messages.clear();
        }
        row.setMessage(message);
        this.rows.put(index, row);
    }

    @ToString
    public class Row{
        private Integer index;
        private List<String> messages = new ArrayList<>();
        private String status;

        private Row(){
            index = 0;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public String getMessage(){
            // Sorts the list in place, so reading the message reorders the stored entries.
            Collections.sort(messages);
            return Joiner.on(";").skipNulls().join(messages);
        }

        public void setMessage(String message){
            this.messages.add(message);
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    public String getSheetName(){
        return this.sheetName;
    }

    @Override
    public String toString(){
        return "MessageRow(sheetName=" + this.getSheetName() + ", rows=" + this.getRows() + ')';
    }
}
