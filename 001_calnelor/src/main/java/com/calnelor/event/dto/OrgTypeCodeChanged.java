package com.calnelor.event.dto;

import com.calnelor.entity.OrgType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An org type whose code changed, about to be saved.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OrgTypeCodeChanged {
    private OrgType entity;
}
