package com.calnelor.domain.user.view;

/**
 * Extra information loaded with a user; each is one bit of an extraInfoDimension mask
 * (BinaryUtils.toBinary(ExtraInfo.x, ...), BinaryUtils.is(ExtraInfo.x, mask)).
 */
public enum ExtraInfo {
    orgs,
    currentOrgs,
    parentOrgs,
    companies,
    parentCompanies,
    relatedCompanies,
    packages,
    resources,
    resourceDetail;

    /**
     * The bit of this value in a mask.
     */
    public int value() {
        return 1 << this.ordinal();
    }
}
