/*
 * Stand-in for the shared sign-in library's Org (outside code): an org as the tree helpers read it,
 * by its id and name.
 */
package com.calnelor.tenant.security.core.domain;

public interface Org<O extends Org<O>> {

    Long getOrgId();

    String getOrgName();
}
