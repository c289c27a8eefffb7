/*
 * Groups the tenant policy shapes as nested static classes. Model pairs a password pattern
 * strategy with an enabled switch. Request holds a generic id, name and strategy wrapper, plus
 * query, save and update bodies. Lombok generates accessors, equals, hashCode and toString for
 * each @Data class.
 */
package com.calnelor.api.model;

import javax.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the tenantpolicy jobs.
 */
public class TenantPolicyModel {

    public static class Model {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class PasswordPatternStrategy {
            /**
             * Written with its full package name because the enclosing class is also called
             * PasswordPatternStrategy, so the simple name would resolve to the enclosing class
             * itself.
             */
            private com.calnelor.security.strategy.model.PasswordPatternStrategy.StrategyModel pattern;
            private Boolean enabled;
        }
    }

    public static class Request {

        @Data
        public static class BaseSecurityModel<T> {
            private Long id;
            private String name;
            private T strategy;
        }

        @Data
        public static class PasswordPatternStrategy {
        }

        @Data
        public static class Query {
            private Boolean mergeSecurity;
            private Long tenantId;
            private String name;
        }

        @Data
        public static class Save {
            @NotNull(message = "策略名称不能为空")
            private String name;
            private Long tenantId;
            private String policy;
        }

        @Data
        public static class SaveDefault {
        }

        @Data
        public static class Update {
            private Long id;
            private String name;
            private String policy;
        }
    }
}
