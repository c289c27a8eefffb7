/*
 * Defines the tag requests, which are create, query by name or code, and bind. It also defines the
 * query result, which adds the id and the create and update times to the tag's own fields.
 */
package com.calnelor.api.model;

import java.util.Date;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the tag jobs.
 */
public class TagModel {

    public static class Request {

        @Data
        public static class Bind {
            private Long id;
            /**
             * One Bind attaches a list of tags to a single id; type is passed on as sent, and
             * nothing here limits its values.
             */
            private List<Long> tagIds;
            private Integer type;
        }

        @Data
        public static class Create {
            private String tagName;
            private String tagCode;
            private String tagDesc;
        }

        @Data
        public static class Query {
            private String tagName;
            private String tagCode;
        }
    }

    public static class Response {

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class QueryResult {
            private Long id;
            private String tagName;
            private String tagCode;
            private String tagDesc;
            private Date createTime;
            private Date updateTime;
        }
    }
}
