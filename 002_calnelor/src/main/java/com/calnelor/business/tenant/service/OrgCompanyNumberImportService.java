/*
 * Imports rows from an Excel workbook that bind company numbers to organizations or remove those
 * bindings, and records a pass or fail result for each row. importExcel creates a MessageRow for
 * each sheet and gives the reader a listener that passes batches of parsed OrgCompanyNumberDTO
 * rows to saveData. saveData looks up each row's org code within the uploaded file's tenant and
 * requires that org to be of company type. It then adds the number when no binding exists, or
 * deletes the existing binding.
 */
package com.calnelor.business.tenant.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.OrgCompanyNumberDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.entity.OrgCompanyRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.web.utils.JsonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OrgCompanyNumberImportService implements ExcelReaderService {

    public static final String ACTION_ADD = "新增";
    public static final String ACTION_DELETE = "删除";
    public static final String SHEET_NAME = "公司编号导入";
    /**
     * Header row count per sheet name; its one entry gives the import sheet one header row, and
     * importExcel falls back to 1 for any other sheet name.
     */
    public static final HashMap<String, Integer> SHEET_HEADER_NUMBER = new HashMap<>(1);
    /**
     * The two accepted action values; once a row passes this check, saveData treats any action
     * other than ACTION_ADD as a delete.
     */
    public static final List<String> ACTION_LISTS;

    static {
        SHEET_HEADER_NUMBER.put(SHEET_NAME, 1);
        ACTION_LISTS = Arrays.asList(ACTION_ADD, ACTION_DELETE);
    }

    private static final Logger log = LoggerFactory.getLogger(OrgCompanyNumberImportService.class);

    @Autowired
    CompanyService companyService;

    @Autowired
    OrgService orgService;

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_COMPANY_NUM_IMPORT;
    }

    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return SHEET_HEADER_NUMBER;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // One result collector per sheet, captured by the listener lambda so every batch read
            // from this sheet reports into it.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());

            Integer headerNumber = SHEET_HEADER_NUMBER.get(sheet.getSheetName());
            headerNumber = headerNumber == null ? 1 : headerNumber;
            // The listener may call saveData more than once per sheet, once for each batch of rows
            // it delivers.
            AnalysisEventListener<OrgCompanyNumberDTO> excelDataListener = SimpleDataReadListener
                    .listener(context, rows -> saveData(messageRows, context, rows));
            context.getSimpleExcelReader().read(OrgCompanyNumberDTO.class, excelDataListener, headerNumber);
        }
        return context;
    }

    public void saveData(MessageRow messageRow, Context context, List<OrgCompanyNumberDTO> list) {
        if (log.isDebugEnabled()) {
            log.debug("list:{}", JsonUtils.toJson(list));
        }
        for (OrgCompanyNumberDTO dto : list) {
            // Each row has its own try block, so an exception on one row marks only that row as
            // failed and the loop goes on to the next.
            try {
                if (!dto.getValidatedStatus()) {
                    // 数据校验不合法
                    messageRow.fail(dto.getRowIndex(), dto.getValidatedMessage());
                    continue;
                }
                if (!ACTION_LISTS.contains(dto.getAction())) {
                    messageRow.fail(dto.getRowIndex(), "操作类型不正确，操作类型应该为:{新增,删除}");
                    continue;
                }
                OrgModel.Request.Query query = new OrgModel.Request.Query();
                query.setOrgCode(dto.getOrgCode());
                query.setTenantId(context.getFileDTO().getTenantId());
                // Only orgs with status 1 are matched, scoped to the tenant of the uploaded file.
                query.setStatus(1);
                List<OrgStruct> orgStructList = orgService.list(query, Sort.unsorted());
                if (CollectionUtils.isEmpty(orgStructList)) {
                    String message = "未找到组织实体(" + dto.getOrgCode() + ")";
                    messageRow.fail(dto.getRowIndex(), message);
                    log.warn(message);
                    continue;
                }
                // Duplicate org codes are only logged; the first org returned by the unsorted
                // query is used.
                if (orgStructList.size() > 1) {
                    log.warn("ORG_CODE_DUPLICATE:{}", dto.getOrgCode());
                }
                OrgStruct orgStruct = orgStructList.get(0);
                if (!OrgType.COMPANY.equals(orgStruct.getOrgType())) {
                    messageRow.fail(dto.getRowIndex(), "该组织不能绑定编号");
                    continue;
                }
                // Probe built from the resolved org id and the row's number, used to look up an
                // existing binding.
                OrgCompanyNumberDTO orgCompanyNumberDTO = new OrgCompanyNumberDTO();
                orgCompanyNumberDTO.setOrgId(orgStruct.getOrgId());
                orgCompanyNumberDTO.setCompanyNumber(dto.getCompanyNumber());
                // 是否存在
                Optional<OrgCompanyRel> orgCompanyRel = orgService.findOrgComNum(orgCompanyNumberDTO);

                // Add fails when the binding already exists and delete fails when it is absent, so
                // a row that succeeded once is reported as failed if the same sheet is imported
                // again.
                if (ACTION_ADD.equals(dto.getAction())) {
                    if (orgCompanyRel.isPresent()) {
                        String message = "编号已存在";
                        messageRow.fail(dto.getRowIndex(), message);
                        log.warn(message);
                        continue;
                    } else {
                        // saveCompanyNos takes a set, so the single number is wrapped in one.
                        Set<String> orgNumSet = new HashSet<>();
                        orgNumSet.add(dto.getCompanyNumber());
                        companyService.saveCompanyNos(orgStruct.getOrgId(), orgNumSet, false);
                    }
                } else {
                    if (orgCompanyRel.isPresent()) {
                        companyService.deleteOrgComRelById(orgCompanyRel.get().getId());
                    } else {
                        String message = "编号不存在";
                        messageRow.fail(dto.getRowIndex(), message);
                        log.warn(message);
                        continue;
                    }

                }

                // Reached only when the add or delete call returned without throwing.
                messageRow.success(dto.getRowIndex());
            } catch (Exception e) {
                log.warn("导入公司组织编号出错:{}", dto, e);
                messageRow.fail(dto.getRowIndex(), "处理出错");
            }
        }
        // Results are stored under SHEET_NAME, not the sheet's own name, after every row in the
        // batch has been handled.
        context.messageRow(SHEET_NAME, messageRow);
    }
}
