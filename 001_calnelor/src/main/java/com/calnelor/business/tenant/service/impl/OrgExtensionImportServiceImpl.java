/*
 * Imports organisation extension key/value pairs from spreadsheet rows, where each row either
 * creates a key for an organisation or updates the value of an existing key. importExcel gives
 * every sheet a listener that passes lists of parsed rows to saveData. For each row, saveData
 * validates it, finds the organisation through OrgStructDao by tenant and codes, and fetches any
 * existing extension for the key through OrgExtensionService. It then calls create or update on
 * that service. Each row's outcome goes into a per-sheet MessageRow, which is stored in the
 * context at the end of each call.
 */
package com.calnelor.business.tenant.service.impl;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.org.OrgExtensionImportDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.service.OrgExtensionService;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;

import io.geewit.web.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OrgExtensionImportServiceImpl implements ExcelReaderService {


    /**
     * The row's action is matched to these two values exactly with equals; ACTION_LISTS holds both
     * for the validity check in saveData.
     */
    public static final String ACTION_ADD = "新建";
    public static final String ACTION_UPDATE = "修改";

    private static final Logger log = LoggerFactory.getLogger(OrgExtensionImportServiceImpl.class);
    public static final String SHEET_NAME = "组织扩展字段";
    public static final List<String> ACTION_LISTS = Arrays.asList(ACTION_ADD, ACTION_UPDATE);

    private final OrgStructDao orgStructDao;
    private final OrgExtensionService orgExtensionService;

    public OrgExtensionImportServiceImpl(OrgStructDao orgStructDao,
                                         OrgExtensionService orgExtensionService) {
        this.orgStructDao = orgStructDao;
        this.orgExtensionService = orgExtensionService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_EXTENSION_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {
        final List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            // The lambda captures one MessageRow per sheet. Unlike the company-number import, read
            // is called without a header row count.
            AnalysisEventListener<OrgExtensionImportDTO> excelDataListener =
                SimpleDataReadListener.listener(context, rows -> saveData(messageRows, context, rows));
            context.getSimpleExcelReader().read(OrgExtensionImportDTO.class, excelDataListener);
        }
        return context;
    }

    public void saveData(MessageRow messageRow, Context context, List<OrgExtensionImportDTO> list) {
        // Logs the whole list as JSON at info level on every call, with no check on whether that
        // level is enabled.
        log.info("list:{}", JsonUtils.toJson(list));
        for (OrgExtensionImportDTO dto : list) {
            try {
                if(!dto.getValidatedStatus()) {
                    messageRow.fail(dto.getRowIndex(), dto.getValidatedMessage());
                    continue;
                }
                if(!ACTION_LISTS.contains(dto.getAction())){
                    messageRow.fail(dto.getRowIndex(), "操作类型不正确，操作类型应该为:{"+ACTION_ADD+","+ACTION_UPDATE+"}");
                    continue;
                }
                // Filters on the uploading tenant's id and also on the row's tenant code and org
                // code, requesting only the orgId attribute. No status filter is set, so the
                // lookup is not limited to any one organisation status.
                OrgModel.Request.Query query = new OrgModel.Request.Query();
                query.setTenantId(context.getFileDTO().getTenantId());
                query.setTenantCode(dto.getTenantCode());
                query.setOrgCode(dto.getOrgCode());
                query.setAttributes(Stream.of("orgId").collect(Collectors.toSet()));
                List<OrgStruct> orgDtoList = orgStructDao.listAttributes(query, Sort.unsorted());

                if(CollectionUtils.isEmpty(orgDtoList)) {
                    messageRow.fail(dto.getRowIndex(), "找不到对应的组织");
                    continue;
                }
                // The first match is taken before the size check so that its id can appear in the
                // duplicate warning; with several matches, which organisation wins depends on the
                // unsorted order.
                OrgStruct orgStruct = orgDtoList.get(0);
                if(orgDtoList.size() > 1) {
                    log.warn("找到多个组织, 取第一个, tenant_code:{}, org_code:{}, org_struct_id:{}", dto.getTenantCode(),
                        dto.getOrgCode(), orgStruct.getOrgId());
                }
                // A null or empty result means the key is absent. If several extensions share the
                // key, only the first is considered, and update changes only that one.
                List<OrgExtension> orgExtensionList = orgExtensionService.findByOrgIdAndKey(orgStruct.getOrgId(), dto.getKey());
                OrgExtension  orgExtension = null;
                if(orgExtensionList != null && orgExtensionList.size() > 0){
                    orgExtension = orgExtensionList.get(0);
                }
                // Example: a row for organisation 5 with key k fails as an add if 5 already has k,
                // and fails as an update if it does not. Otherwise create sets the org id, key and
                // value, while update sets only the new value on the found extension id.
                if(ACTION_ADD.equals(dto.getAction())) {
                    if (orgExtension != null) {
                        String message = "key已存在";
                        messageRow.fail(dto.getRowIndex(), message);
                        log.warn(message);
                        continue;
                    }
                    OrgExtensionModel.Request.Create orgExtension1 = new OrgExtensionModel.Request.Create();
                    orgExtension1.setOrgId(orgStruct.getOrgId());
                    orgExtension1.setExtensionKey(dto.getKey());
                    orgExtension1.setExtensionValue(dto.getValue());
                    orgExtensionService.create(orgExtension1);
                } else {
                    if (orgExtension == null) {
                        String message = "key不存在";
                        messageRow.fail(dto.getRowIndex(), message);
                        log.warn(message);
                        continue;
                    }
                    OrgExtensionModel.Request.Update update = new OrgExtensionModel.Request.Update();
                    update.setExtensionId(orgExtension.getOrgExtensionId());
                    update.setExtensionValue(dto.getValue());
                    orgExtensionService.update(update);
                }
                messageRow.success(dto.getRowIndex());
            } catch (Exception e) {
                log.warn("导入公司扩展信息出错:{}", dto, e);
                messageRow.fail(dto.getRowIndex(), "处理出错");
            }
        }
        // Results are stored under a literal equal to SHEET_NAME rather than the sheet's own name,
        // after all rows in the list have been processed.
        context.messageRow("组织扩展字段", messageRow);
    }

}
