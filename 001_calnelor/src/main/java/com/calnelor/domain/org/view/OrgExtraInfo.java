package com.calnelor.domain.org.view;

/**
 * Extra information loaded with an org; used as bits of an extraInfoDimension mask
 * (BinaryUtils.is(OrgExtraInfo.x, mask)).
 */
public enum OrgExtraInfo {
    extentions,
    children
}
