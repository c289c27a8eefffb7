package com.calnelor.business.company.service;

import com.calnelor.business.company.dto.CompanyServicePackagePubDTO;

import java.util.List;

/**
 * 产品能力与产品绑定解绑消息pub
 */
public interface CompanyServicePackagePubService {

    /**
     * 产品能力与产品绑定解绑消息pub(合并绑定解绑消息，打标签的方式区分)
     * 会根据code去区分是否执行pub操作
     * @param bindList 需要绑定的内容
     * @param unBindList 需要解绑的内容
     */
    void publish(List<CompanyServicePackagePubDTO> bindList, List<CompanyServicePackagePubDTO> unBindList);
    /**
     * 产品能力与产品解绑消息pub
     * @param list 解绑内容
     */
    void unBindPublish(List<CompanyServicePackagePubDTO> list);
    /**
     * 产品能力与产品绑定消息pub
     * @param list 绑定内容
     */
    void bindPublish(List<CompanyServicePackagePubDTO> list);
}
