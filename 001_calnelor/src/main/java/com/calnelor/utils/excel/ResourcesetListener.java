/*
 * Collects spreadsheet rows as ResourcesetExtendDto objects while EasyExcel streams a sheet, each
 * row arriving as a map from column index to cell string. Rows are ignored until one whose first
 * cell trims to "序号"; that row is kept as the header map. Each later row is mapped column by
 * column: the header title picks a ResourcesetEnum entry, its field name picks a public setter,
 * and the cell text is converted by MyStringUtils.transValue before the call. Callers read the
 * finished list through getData once parsing ends.
 */
package com.calnelor.utils.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.domain.resource.ResourcesetExtendDto;
import com.calnelor.tenant.core.exception.UnknownException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcesetListener extends AnalysisEventListener {

	/**
	 * Caps the number of data rows kept after the header.
	 */
	public static final int IMPORT_LIMIT = 1000;

	private static Logger logger = LoggerFactory.getLogger(ResourcesetListener.class);

	private List<ResourcesetExtendDto> data = new ArrayList<ResourcesetExtendDto>();

	private Map titleList = null;

	private int rowNo = 0;

	private boolean isEnd = false;

	public void invoke(Object object, AnalysisContext context) {
		rowNo++;

		Map item = (Map) object;
		if (item == null || item.isEmpty()) {
			return;
		}

		String firstColumn = (String) item.get(0);

		// 表格标题.
		if (titleList == null) {
			// A row such as a sheet title above the table is dropped here; " 序号 " still counts as
			// the header because the cell is trimmed.
			if (firstColumn == null || !StringUtils.equals(firstColumn.trim(), "序号")) {
				return;
			}
			titleList = item;
		}
		else {
			if (isEnd) {
				return;
			}
			else {
				// 如果总行数大于1000, 抛出异常.
				if (data.size() >= IMPORT_LIMIT) {
					throw new UnknownException("导入文件内容行数不能超过" + IMPORT_LIMIT + "行。");
				}
			}

			ResourcesetExtendDto resourcesetExtendDto = new ResourcesetExtendDto();

			Class classObj = resourcesetExtendDto.getClass();
			for (int i = 0; i < titleList.size(); i++) {
				String title = (String) titleList.get(i);
				if (StringUtils.equals(title, "序号")) {
					continue;
				}

				ResourcesetEnum resourcesetEnum = ResourcesetEnum.getItemByTitle(title);
				if (resourcesetEnum == null) {
					continue;
				}

				Method method = null;
				try {
					Method[] methods = classObj.getMethods();
					for (Method oneMethod : methods) {
						// The setter name is built by capitalising the field name's first letter,
						// e.g. "name" gives "setName". If several public methods share that name,
						// the last one returned wins.
						if (StringUtils.equals(oneMethod.getName(),
								"set" + resourcesetEnum.getFieldName().substring(0, 1).toUpperCase()
										+ resourcesetEnum.getFieldName().substring(1))) {
							method = oneMethod;
						}
					}

					if (method == null) {
						continue;
					}

					// 1, 取参数的数据类型.
					// 2, 如果参数值是空或者null的情况下, 取默认值.
					// 3, 字符串转换.
					String value = (String) item.get(i);
					// The conversion target is the setter's first parameter type. A null result
					// leaves that DTO field at its default.
					Object transValue = MyStringUtils.transValue(method.getParameterTypes()[0], value);
					if (transValue != null) {
						method.invoke(resourcesetExtendDto, transValue);
					}
				}
				catch (Exception e) {
					// A reflection or conversion failure skips only this cell; the row is still
					// added.
					logger.error("系统异常", e);
				}
			}

			// The row is added even when no setter ran, so a non-empty row under unknown headers
			// yields a blank DTO.
			data.add(resourcesetExtendDto);
		}
	}

	public void doAfterAllAnalysed(AnalysisContext context) {
	}

	public List<ResourcesetExtendDto> getData() {
		return data;
	}

	public void setData(List<ResourcesetExtendDto> data) {
		this.data = data;
	}

}
