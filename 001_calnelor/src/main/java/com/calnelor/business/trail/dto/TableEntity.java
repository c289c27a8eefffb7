package com.calnelor.business.trail.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The changes of one row of a trailed entity: table name, row key and changed columns.
 */
@Getter
@Setter
@ToString
public class TableEntity {
    private String tableName;
    private String key;
    private List<ColumnEntity> columnEntityList = new ArrayList<>();
}
