/*
 * Publishes company service package bindings and unbindings through PubSubAsyncService. Each list
 * is serialized as one JSON message tagged bindStatus 1 for bind and 0 for unbind under the
 * configured pub code. publish sends the bind message before the unbind one and skips both when
 * the code is empty.
 */
package com.calnelor.business.company.service.impl;

import com.calnelor.business.company.dto.CompanyServicePackagePubDTO;
import com.calnelor.business.company.service.CompanyServicePackagePubService;
import com.calnelor.business.pub.dto.PubContext;
import com.calnelor.business.pub.service.PubSubAsyncService;
import com.calnelor.utils.StringUtils;

import io.geewit.web.utils.JsonUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Desc: 产品能力与产品绑定解绑消息pub
 */
@Service
public class CompanyServicePackagePubServiceImpl implements CompanyServicePackagePubService {
    private static final Logger log = LoggerFactory.getLogger(CompanyServicePackagePubServiceImpl.class);

    /**
     * bind状态参数
     */
    public static final String PARAM_BIND_STATUS = "bindStatus";
    /**
     * 有效
     */
    public static final String BIND_STATUS_VALID = "1";
    /**
     * 无效
     */
    public static final String BIND_STATUS_INVALID = "0";

    /**
     * pubsub
     */
    private final PubSubAsyncService pubSubAsyncService;

    public CompanyServicePackagePubServiceImpl(PubSubAsyncService pubSubAsyncService) {
        this.pubSubAsyncService = pubSubAsyncService;

    }

    /**
     * pub码 配置
     */
    @Value("${xforce.pub.companyServicePackage:xforce.tenant.companyServicePackage}")
    private String code;

    @Override
    /**
     * 产品能力与产品绑定解绑消息pub(合并绑定解绑消息，打标签的方式区分)
     * 会根据code去区分是否执行pub操作
     */
    public void publish(List<CompanyServicePackagePubDTO> bindList, List<CompanyServicePackagePubDTO> unBindList) {
        // Only publish checks the code; calling bindPublish or unBindPublish directly sends even
        // when the code is empty.
        if (StringUtils.isEmpty(code)) {
            //未设置配置 不执行pub
            return;
        }
        //绑定发消息
        bindPublish(bindList);
        //解绑发消息
        unBindPublish(unBindList);
    }

    @Override
    /**
     * 产品能力与产品绑定消息pub
     * @param list 绑定内容
     */
    public void bindPublish(List<CompanyServicePackagePubDTO> list) {
        // A null or empty list sends nothing; otherwise the whole list becomes one JSON array, so
        // binding three items yields a single message.
        if(CollectionUtils.isEmpty(list)) return;
        String content = JsonUtils.toJson(list);
        //绑定 标记为bindStatus 1
        sendMessage(content,BIND_STATUS_VALID);
    }

    @Override
    /**
     * 产品能力与产品解绑消息pub
     * @param list 解绑内容
     */
    public void unBindPublish(List<CompanyServicePackagePubDTO> list) {
        if(CollectionUtils.isEmpty(list)) return;
        String content = JsonUtils.toJson(list);
        //解绑 标签为bindStatus 0
        sendMessage(content,BIND_STATUS_INVALID);
    }

    /**
     * 发送消息
     * @param content 消息内容
     * @param bindStatus 绑定状态
     */
    protected void sendMessage(String content,String bindStatus) {
        log.info("code:{},content:{},bindStatus:{}",code,content,bindStatus);
        // The status travels as a message parameter beside the content, so both kinds share one
        // pub code and differ only in this parameter.
        PubContext pubContext = PubContext.builder().code(code).content(content)
                .param(PARAM_BIND_STATUS,bindStatus).build();
        // Any value returned by send is ignored here.
        pubSubAsyncService.send(pubContext);

    }

}
