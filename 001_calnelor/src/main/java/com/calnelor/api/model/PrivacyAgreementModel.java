/*
 * Defines the query and save bodies of privacy agreements; Save carries the agreement text and may
 * carry a list of linked protocols, each a title and a URL.
 */
package com.calnelor.api.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the privacyagreement jobs.
 */
public class PrivacyAgreementModel {

    public static class Request {

        @Data
        public static class ProtocolSave {
            private String title;
            private String url;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private String version;
            private Integer companyType;
            private Integer status;
        }

        @Data
        public static class Save {
            private String version;
            private String content;
            private Integer companyType;
            private Integer status;
            private List<ProtocolSave> protocols;
            private Long id;
        }
    }
}
