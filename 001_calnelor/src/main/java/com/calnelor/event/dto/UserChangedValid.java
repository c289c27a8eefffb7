package com.calnelor.event.dto;

import org.apache.commons.lang3.tuple.Pair;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user about to be saved: its code must be unique in the tenant. The pair holds the new code on the left and the old one on the right.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class UserChangedValid {
    private Long id;
    private Long tenantId;
    private Pair<String, String> codePair;
}
