/*
 * Defines the export request for virtual orgs, which is a tenant plus named sheets, and the row
 * shape of that export. It also defines a tree node that links to its parents and children by
 * holding the same node type.
 */
package com.calnelor.api.model;

import java.util.List;
import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the orgvirtual jobs.
 */
public class OrgVirtualModel {

    public static class Request {

        @Data
        public static class ExcelExportQuery {
            private Long tenantId;
            private List<String> sheets;
        }
    }

    public static class Response {

        @Data
        public static class ExcelExportModel {
            private String orgCode;
            private String orgName;
            private String orgStructCode;
            private String orgStructName;
            private Integer status;
        }

        @Data
        public static class Model {
            private Long nodeTypeId;
            private Long orgVirtualNodeId;
            private Long parentId;
            private String parentIds;
            private Long tenantId;
            private List<Model> parents;
            private java.util.Collection<Model> children;
            private Integer level;
        }
    }
}
