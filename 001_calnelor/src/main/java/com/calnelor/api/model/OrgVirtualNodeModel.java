/*
 * Defines the request bodies for virtual org nodes: appending a node under a parent, binding and
 * unbinding users, binding admins with a sort value, scoping users with a control flag, querying
 * and exporting. It also defines the row shape of the export. Each class is a plain Lombok bean,
 * so unset fields are null and nothing here checks them.
 */
package com.calnelor.api.model;

import com.calnelor.entity.User;
import java.util.List;
import lombok.Data;

/**
 * Request and response models of the orgvirtualnode jobs.
 */
public class OrgVirtualNodeModel {

    public static class Request {

        /**
         * One entry of BindAdminInfo.admins; sort is an Integer, so an entry sent without it holds
         * null rather than 0.
         */
        @Data
        public static class AdminInfo {
            private Long userId;
            private Integer sort;
        }

        @Data
        public static class Append {
            private Long tenantId;
            private Long parentId;
            private Long orgVirtualId;
        }

        @Data
        public static class BindAdminInfo {
            private List<AdminInfo> admins;
        }

        @Data
        public static class BindUsers {
            private List<Long> userIds;
        }

        @Data
        public static class BindedUsers {
            private Long orgVirtualNodeId;
            private Long tenantId;
            private Long userId;
        }

        @Data
        public static class ExcelExportQuery {
            private Long tenantId;
            private List<String> sheets;
            private Long typeId;
        }

        @Data
        public static class Query {
            private Long tenantId;
            private Long orgVirtualId;
            private Long orgVirtualNodeId;
            private Long typeId;
            private String parentIds;
        }

        @Data
        public static class UnbindUsers {
            private List<Long> userIds;
        }

        @Data
        public static class UsersScope {
            private List<Long> userIds;
            private Integer controlFlag;
        }
    }

    public static class Response {

        @Data
        public static class ExcelExportModel {
            /**
             * Each export row carries both the raw flag and a separate display string for
             * controlFlag and for adminFlag; nothing here keeps each pair in step.
             */
            private Integer controlFlag;
            private String controlFlagValue;
            private Integer adminFlag;
            private String adminFlagValue;
            private String orgCode;
            private String orgName;
            private String parentOrgCode;
            private String parentOrgName;
        }
    }
}
