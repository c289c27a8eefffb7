package com.calnelor.domain.log;

import com.calnelor.enums.ActionCodeEnum;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * What a batch of logged row changes is about: batch id, business type and kind of change.
 */
@Getter
@Setter
public class SystemLogDTO implements Serializable {

    private String batchId;

    private String businessType;

    private ActionCodeEnum actionCode;

    private String remark;

    public SystemLogDTO batchId(String batchId) {
        this.batchId = batchId;
        return this;
    }

    public SystemLogDTO businessType(String businessType) {
        this.businessType = businessType;
        return this;
    }
}
