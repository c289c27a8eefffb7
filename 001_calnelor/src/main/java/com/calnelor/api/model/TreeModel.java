/*
 * Declares two three-constant scope enums and a tree query that takes a tenant id and a set of
 * attribute names.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the tree jobs.
 */
public class TreeModel {

    public enum OrgScope {
        SELF, ANCESTOR, DESCENDANT;
    }

    public static class Request {

        @Data
        public static class Query {
            private Long tenantId;
            private Set<String> attributes;
        }
    }

    public enum Scope {
        SELF, PARENTS, CHILDREN;
    }
}
