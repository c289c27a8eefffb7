/*
 * Holds the limits for one invoice type: offline time and amount limits, a single-invoice amount
 * limit and a lock time. The two String setters pass input through StringUtils.trim, so
 * surrounding whitespace is dropped and null stays null, while the BigDecimal setters store values
 * exactly as given.
 */
package com.calnelor.business.company.dto;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import org.apache.commons.lang3.StringUtils;

@FieldNameConstants
@Getter
@ToString
public class LimitInfo {

    private String invoiceType;

    private BigDecimal offLineTimeLimit;

    private BigDecimal offLineAmountLimit;
    private BigDecimal singleAmountLimit;
    private String lockTime;

    public void setInvoiceType(String invoiceType){
        this.invoiceType = StringUtils.trim(invoiceType);
    }

    public void setLockTime(String lockTime){
        this.lockTime = StringUtils.trim(lockTime);
    }

    public void setOffLineTimeLimit(BigDecimal offLineTimeLimit){
        this.offLineTimeLimit = offLineTimeLimit;
    }

    public void setOffLineAmountLimit(BigDecimal offLineAmountLimit){
        this.offLineAmountLimit = offLineAmountLimit;
    }

    public void setSingleAmountLimit(BigDecimal singleAmountLimit){
        this.singleAmountLimit = singleAmountLimit;
    }
}
