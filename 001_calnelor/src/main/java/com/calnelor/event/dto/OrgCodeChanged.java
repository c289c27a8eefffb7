package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An entity whose code changed, published after it is saved.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OrgCodeChanged {
    private Object entity;
}
