/*
 * Holds the request for a batch user save: the tenant, org structure, list of user save requests,
 * a modules string and six boolean flags, with Lombok supplying the getters, other setters,
 * builder, no-arg constructor and toString.
 */
package com.calnelor.business.user.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.api.model.UserModel;
import com.calnelor.entity.OrgStruct;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class SaveUserInput {
    private long tenantId;
    private OrgStruct orgStruct;
    private List<UserModel.Request.Save> users;
    private String modules;

    /**
     * Trims surrounding whitespace, so " a,b " becomes "a,b", and null stays null; Lombok leaves
     * this setter as written, but the constructor, and the builder that calls it, store modules
     * untrimmed.
     */
    public void setModules(String modules) {
        this.modules = StringUtils.trim(modules);
    }

    /**
     * The four overwrite flags are hidden from JSON, while isMergeAccount and isStrict stay open
     * to binding.
     */
    @JsonIgnore
    private boolean isRoleOverwrite;
    @JsonIgnore
    private boolean isOrgOverwrite;
    @JsonIgnore
    private boolean isTagOverwrite;
    @JsonIgnore
    private boolean isAppOverwrite;
    private boolean isMergeAccount;
    private boolean isStrict;

    public SaveUserInput(final long tenantId,
                         final OrgStruct orgStruct,
                         final List<UserModel.Request.Save> users,
                         final String modules,
                         final boolean isRoleOverwrite,
                         final boolean isOrgOverwrite,
                         final boolean isTagOverwrite,
                         final boolean isAppOverwrite,
                         final boolean isMergeAccount,
                         final boolean isStrict) {
        this.tenantId = tenantId;
        this.orgStruct = orgStruct;
        this.users = users;
        this.modules = modules;
        this.isRoleOverwrite = isRoleOverwrite;
        this.isOrgOverwrite = isOrgOverwrite;
        this.isTagOverwrite = isTagOverwrite;
        this.isAppOverwrite = isAppOverwrite;
        this.isMergeAccount = isMergeAccount;
        this.isStrict = isStrict;
    }

}
