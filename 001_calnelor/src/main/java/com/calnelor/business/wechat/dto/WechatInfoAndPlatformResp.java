/*
 * Response holder pairing one WeChat account's info with the list of account-to-platform relations
 * found for it.
 */
package com.calnelor.business.wechat.dto;

import com.calnelor.domain.account.WechatInfoResp;
import com.calnelor.entity.AccountPlatformRel;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * wechat账号及authorizer下所有application (application列表)
*/

@Getter
@Setter
@FieldNameConstants
public class WechatInfoAndPlatformResp {

    private WechatInfoResp wechatInfo;

    private List<AccountPlatformRel> accountPlatformRelDtoList;
}
