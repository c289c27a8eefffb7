/*
 * Static settings for the service-configuration Excel import and export: the template path, the
 * business and sheet name, a single sheet at index 0 and an import batch size of 1000, combined
 * into one BusinessAttribute.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CompanyConfigExcel {

	private CompanyConfigExcel() {
	}

	/**
	 * 默认模板
	 */
	public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/company/serviceConfigExport.xlsx";

	public static final String BUSINESS_NAME = "服务配置";

	public static final String SN_COMPANY_CONFIG = "服务配置";

	/**
	 * SHEETS must stay declared above COMPANY_CONFIG_EXCEL_ATTRIBUTE. Static fields initialise in
	 * textual order, so getSheets() would otherwise return null to the builder.
	 */
	private static final List<ExcelSheet> SHEETS = Stream.of(
					new ExcelSheet(0, SN_COMPANY_CONFIG)
	).collect(Collectors.toList());

	public static final int IMPORT_BATCH_SIZE = 1000;

	public static final BusinessAttribute COMPANY_CONFIG_EXCEL_ATTRIBUTE = BusinessAttribute.builder()
			.name(BUSINESS_NAME)
			.batchSize(IMPORT_BATCH_SIZE)
			.exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
			.sheets(getSheets())
			.build();

	public static List<ExcelSheet> getSheets() {
		return SHEETS;
	}
}
