package com.calnelor.event.dto;

import org.apache.commons.lang3.tuple.Pair;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An org about to be saved: its code must be unique in the tenant and its status must fit its parent. Each pair holds the new value on the left and the old one on the right.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OrgChangedValid {
    private Long id;
    private Long tenantId;
    private Long parentId;
    private String orgName;
    private Pair<String, String> orgCodePair;
    private Pair<Integer, Integer> statusPair;
}
