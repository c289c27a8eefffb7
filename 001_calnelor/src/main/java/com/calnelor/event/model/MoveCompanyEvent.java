/*
 * Describes moving a company from an old tenant to a new one, with an org structure, a batch id
 * and a list of pairs. The fields are mutable and set through the builder, the constructors or the
 * setters.
 */
package com.calnelor.event.model;

import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;
import org.apache.commons.lang3.tuple.Pair;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class MoveCompanyEvent {

    @Setter
    @Getter
    private Company company;
    @Setter
    @Getter
    private Tenant oldTenant;
    @Setter
    @Getter
    private Tenant newTenant;
    @Setter
    @Getter
    private OrgStruct orgStruct;
    @Setter
    @Getter
    private String batchId;

    /**
     * This field is not private, unlike the others. Each element is a pair whose two types are
     * unconstrained wildcards.
     */
    @Setter
    @Getter
    List<Pair<?, ?>> logList;
}
