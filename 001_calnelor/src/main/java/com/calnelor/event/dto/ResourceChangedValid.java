package com.calnelor.event.dto;

import org.apache.commons.lang3.tuple.Pair;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A resource about to be saved: its code must be unique in the app. The pair holds the new code on the left and the old one on the right.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ResourceChangedValid {
    private Long id;
    private Long appId;
    private Pair<String, String> codePair;
}
