package com.calnelor.business.trail.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One property of a trailed entity change: its name with the new and the old value.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TrailProperty {
    private String propertyName;
    private Object newValue;
    private Object oldValue;
}
