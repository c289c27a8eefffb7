/*
 * Defines the requests that link a virtual org node to org structures: querying one link, relating
 * a node to a list of structures, and exporting. It also defines the export row, which pairs a
 * virtual org code and name with a structure code and name.
 */
package com.calnelor.api.model;

import java.util.List;
import lombok.Data;

/**
 * Request and response models of the orgvirtualorgstructrel jobs.
 */
public class OrgVirtualOrgStructRelModel {

    public static class Request {

        @Data
        public static class ExcelExportQuery {
            private String[] sheets;
            private Long tenantId;
        }

        @Data
        public static class Query {
            private Long tenantId;
            private Long orgVirtualNodeId;
            private Long orgStructId;
        }

        @Data
        public static class Relate {
            private Long tenantId;
            private Long orgVirtualNodeId;
            /**
             * One Relate pairs a single node with many structures; a null or empty list carries no
             * structures.
             */
            private List<Long> orgStructIds;
        }
    }

    public static class Response {

        @Data
        public static class ExcelExportModel {
            private String orgVirtualCode;
            private String orgVirtualName;
            private String orgStructCode;
            private String orgStructName;
        }
    }
}
