package com.calnelor.business.trail.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One changed column of a trailed entity: its name, Hibernate type name and new/old value.
 */
@Getter
@Setter
@ToString
public class ColumnEntity {
    private String columnName;
    private String type;
    private Object newValue;
    private Object oldValue;
}
