package com.calnelor.entity;

import com.calnelor.domain.company.CompanyExtensionDto;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 公司扩展属性
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_extension")
public class CompanyExtension extends CompanyExtensionDto {
}
