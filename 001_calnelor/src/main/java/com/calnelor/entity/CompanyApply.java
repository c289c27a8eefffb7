package com.calnelor.entity;

import com.calnelor.domain.company.CompanyDto;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 公司申请: the data of a company that a tenant applied for, waiting for approval. Its tenant and
 * approved company are stored here, where a company keeps no tenant and has its own id as key.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_apply")
public class CompanyApply extends CompanyDto<OrgStruct> {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long companyApplyId;
    private Long tenantId;
    private Long orgStructId;
    private Long companyId;
}
