/*
 * Defines the query, save and update bodies for system enums; unlike the other model files, these
 * classes sit directly in SysEnumModel with no Request wrapper. Update repeats Save's fields and
 * adds an id rather than extending Save.
 */
package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the sysenum jobs.
 */
public class SysEnumModel {

    @Data
    public static class Query {
        private String enumGroupName;
        private String enumCode;
        private String enumName;
        private Integer status;
    }

    @Data
    public static class Save {
        private String enumGroupName;
        private String enumCode;
        private String enumGroupDesc;
        private String enumName;
        private String enumValue;
        /**
         * Integer, so an ordinal that is not sent is null, not 0.
         */
        private Integer ordinal;
        private Integer status;
    }

    @Data
    public static class Update {
        private Long id;
        private String enumGroupName;
        private String enumCode;
        private String enumGroupDesc;
        private String enumName;
        private String enumValue;
        private Integer ordinal;
        private Integer status;
    }
}
