package com.calnelor.event.dto;

import org.apache.commons.lang3.tuple.Pair;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An org type about to be saved: code and name must be unique in the tenant. Each pair holds the new value on the left and the old one on the right.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OrgTypeChangedValid {
    private Long id;
    private Long tenantId;
    private Pair<String, String> codePair;
    private Pair<String, String> namePair;
}
