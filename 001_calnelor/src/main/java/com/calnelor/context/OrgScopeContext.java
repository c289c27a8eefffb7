/*
 * Contract for a context that carries a tenant, a modules string and the organization scope to be
 * filled in for them.
 */
package com.calnelor.context;

import com.calnelor.entity.OrgStruct;

import java.util.List;

public interface OrgScopeContext {

     /**
      * Without an override the root is never kept: setRootOrg discards its argument and this
      * returns null.
      */
     default OrgStruct getRootOrg(){
          return null;
     }

     default void setRootOrg(OrgStruct root){

     }

     Long getTenantId();

     String getModules();

     List<OrgStruct> getOrgScope();

     void setOrgScope(List<OrgStruct> orgScope);
}
