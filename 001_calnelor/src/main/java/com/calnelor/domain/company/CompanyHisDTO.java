package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * One historical name of a company (by tax number).
 */
@Getter
@Setter
public class CompanyHisDTO {
    private Long companyId;
    private String taxNum;
    private String companyName;
    private Long rev;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
