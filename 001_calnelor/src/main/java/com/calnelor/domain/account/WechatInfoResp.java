package com.calnelor.domain.account;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * WeChat account of a user as shown with its platform links.
 */
@Getter
@Setter
public class WechatInfoResp implements Serializable {

    private String openId;

    private String unionId;

    private String nickName;

    private String headImgUrl;
}
