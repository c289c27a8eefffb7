/*
 * Holds the greyscale entries: Save adds one identifier, and BatchSave adds sets of ids or codes,
 * both with a required type.
 */
package com.calnelor.api.model;

import java.util.Set;
import javax.validation.constraints.NotNull;
import lombok.Data;

/**
 * Request and response models of the greyscale jobs.
 */
public class GreyscaleModel {

    @Data
    public static class BatchSave {
        private Set<Long> identifierIdSet;
        private Set<String> identifierCodeSet;
        @NotNull(message = "类型不能为空")
        private Integer type;
    }

    @Data
    public static class Save {
        @NotNull(message = "类型不能为空")
        private Integer type;
        private Long identifierId;
        private String identifierCode;
    }
}
