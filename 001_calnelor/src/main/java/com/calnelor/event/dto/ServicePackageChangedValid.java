package com.calnelor.event.dto;

import org.apache.commons.lang3.tuple.Pair;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A service package about to be saved: code and name must be unique. Each pair holds the new value on the left and the old one on the right.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ServicePackageChangedValid {
    private Long id;
    private Long appId;
    private Pair<String, String> codePair;
    private Pair<String, String> namePair;
}
