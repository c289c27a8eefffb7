/*
 * Carries a JSON string, a rules map of title to key, and a sheet name, with plain getters and
 * setters. Lombok's @FieldNameConstants adds constants naming the three fields.
 */
package com.calnelor.utils.excel.model;

import java.util.Map;

import lombok.experimental.FieldNameConstants;

@FieldNameConstants
public class JsonToExcelProperty {

	private String json;

	/**
	 * 设置<code>title:key</code>，如：订单标题:title , order:order
	 */
	private Map<String, String> rules;

	private String sheetName;

	public void setJson(String json) {
		this.json = json;
	}

	public void setRules(Map<String, String> rules) {
		this.rules = rules;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getJson() {
		return json;
	}

	public Map<String, String> getRules() {
		return rules;
	}

	public String getSheetName() {
		return sheetName;
	}
}
