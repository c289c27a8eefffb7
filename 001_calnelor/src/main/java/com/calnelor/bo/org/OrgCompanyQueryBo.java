package com.calnelor.bo.org;

import com.calnelor.api.model.org.OrgCompanyNoModel;

/**
 * Conditions of a company org query (tenant id and tax number); it is the org company number query,
 * so the org service takes it as such.
 */
public class OrgCompanyQueryBo extends OrgCompanyNoModel.Request.Query {
}
