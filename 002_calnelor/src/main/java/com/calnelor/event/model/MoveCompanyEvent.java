/*
 * Holds a company, its old and new tenant, an org structure, a batch id and a list of log entries
 * as one event value. The list reference passed to the builder or setter is stored as is and
 * returned unchanged by the getter. Entries that any holder adds to it are therefore seen by every
 * other holder.
 */
package com.calnelor.event.model;

import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import lombok.Builder;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class MoveCompanyEvent {

    private Company company;
    private Tenant oldTenant;
    private Tenant newTenant;
    private OrgStruct orgStruct;
    private String batchId;
    /**
     * This field has no access modifier, so code in the same package can also reach it directly,
     * not only through the accessors. The wildcard Pair types let entries carry keys and values of
     * any type.
     */
    List<Pair<?, ?>> logList;

    @Builder
    public MoveCompanyEvent(Company company, Tenant oldTenant, Tenant newTenant,
                            OrgStruct orgStruct, String batchId, List<Pair<?, ?>> logList) {
        this.company = company;
        this.oldTenant = oldTenant;
        this.newTenant = newTenant;
        this.orgStruct = orgStruct;
        this.batchId = batchId;
        this.logList = logList;
    }

    public MoveCompanyEvent() {
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setOldTenant(Tenant oldTenant) {
        this.oldTenant = oldTenant;
    }

    public void setNewTenant(Tenant newTenant) {
        this.newTenant = newTenant;
    }

    public void setOrgStruct(OrgStruct orgStruct) {
        this.orgStruct = orgStruct;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setLogList(List<Pair<?, ?>> logList) {
        this.logList = logList;
    }

    public Company getCompany() {
        return company;
    }

    public Tenant getOldTenant() {
        return oldTenant;
    }

    public Tenant getNewTenant() {
        return newTenant;
    }

    public OrgStruct getOrgStruct() {
        return orgStruct;
    }

    public String getBatchId() {
        return batchId;
    }

    public List<Pair<?, ?>> getLogList() {
        return logList;
    }
}
