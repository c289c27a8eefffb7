/*
 * Holds one sheet of spreadsheet data: its index, name, row objects and a size value, with Lombok
 * generating accessors for all four.
 */
package com.calnelor.business.excel;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Excel Sheet.
 */
@SuppressWarnings("unused")
public class ExcelSheet {
    /**
     * Excel sheet index.
     */
    @Setter @Getter
    private Integer sheetNo;
    /**
     * Excel sheet name.
     */
    @Setter @Getter
    private String sheetName;
    /**
     * Excel sheet values.
     */
    @Getter @Setter
    private List<?> data = Collections.emptyList();
    /**
     * Excel sheet total size.
     */
    @Getter @Setter
    private Integer size = java.lang.Integer.MIN_VALUE;

    /**
     * With this constructor, data is an empty list and size is Integer.MIN_VALUE.
     */
    public ExcelSheet(){}

    public ExcelSheet(Integer sheetNo, String sheetName) {
        this();
        this.sheetNo = sheetNo;
        this.sheetName = sheetName;
    }

    /**
     * The given list is stored as passed, and size is reset to Integer.MIN_VALUE instead of taken
     * from the list, so callers must set it separately.
     */
    public ExcelSheet(Integer sheetNo, String sheetName, List<?> data) {
        this(sheetNo, sheetName);
        this.data = data;
        this.size = java.lang.Integer.MIN_VALUE;
    }

    @Override
    public String toString() {
        // Prints the whole data list, so the output grows with the row count.
        return "ExcelSheet(sheetNo=" + this.getSheetNo() + ", sheetName=" + this.getSheetName() + ", data=" + this.getData() + ", size=" + this.getSize() + ")";
    }

}
