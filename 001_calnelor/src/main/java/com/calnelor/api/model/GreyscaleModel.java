package com.calnelor.api.model;

import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the greyscale jobs.
 */
public class GreyscaleModel {

    @Data
    public static class BatchSave {
        private Set<Long> identifierIdSet;
        private Set<String> identifierCodeSet;
        private Integer type;
    }

    @Data
    public static class Save {
        private Integer type;
        private Long identifierId;
        private String identifierCode;
    }
}
