/*
 * Imports company numbers from spreadsheet rows, where each row either attaches a number to a
 * company-type organisation or detaches it, with the organisation found by org code within the
 * uploading tenant. importExcel gives each sheet a listener that passes lists of parsed rows to
 * saveData. saveData validates each row, finds the organisation through OrgService and checks its
 * type, then either saves through CompanyService or deletes through OrgCompanyNoDao. Each row's
 * outcome is recorded in a per-sheet MessageRow, which is stored in the context at the end of
 * every saveData call. An exception in one row is caught and recorded, so the remaining rows in
 * the list are still processed.
 */
package com.calnelor.business.tenant.service.impl;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.OrgCompanyNumberDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.web.utils.JsonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OrgCompanyNumberImportServiceImpl implements ExcelReaderService {

    /**
     * The row's action cell is compared to ACTION_ADD and ACTION_DELETE with equals, so it must
     * match one of them exactly; ACTION_LISTS holds both for the membership check in saveData.
     */
    public static final String ACTION_ADD = "新建";
    public static final String ACTION_DELETE = "删除";

    private static final Logger log = LoggerFactory.getLogger(OrgCompanyNumberImportServiceImpl.class);
    public static final String SHEET_NAME = "公司编号导入";
    /**
     * Maps a sheet name to the header row count passed to the reader. The static block sets
     * SHEET_NAME to 1, and getSheetHeaderNumber returns this same map instance rather than a copy.
     */
    public static final HashMap<String, Integer> SHEET_HEADER_NUMBER = new HashMap<>(1);
    public static final List<String> ACTION_LISTS = Arrays.asList(ACTION_ADD, ACTION_DELETE);

    private final CompanyService companyService;
    private final OrgService orgService;
    private final OrgCompanyNoDao orgCompanyNoDao;

    static {
        SHEET_HEADER_NUMBER.put(SHEET_NAME, 1);
    }

    public OrgCompanyNumberImportServiceImpl(CompanyService companyService,
                                             OrgService orgService, OrgCompanyNoDao orgCompanyNoDao) {
        this.companyService = companyService;
        this.orgService = orgService;
        this.orgCompanyNoDao = orgCompanyNoDao;
    }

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
        final List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            // A sheet whose name is not in the map falls back to 1, the same value configured for
            // SHEET_NAME, so every sheet is read with one header row.
            Integer headerNumber = SHEET_HEADER_NUMBER.get(sheet.getSheetName());
            if(headerNumber == null) {
                headerNumber = 1;
            }
            // Each sheet gets its own MessageRow, which the lambda captures, so the results from
            // every list the listener passes for that sheet build up in one object.
            AnalysisEventListener<OrgCompanyNumberDTO> excelDataListener =
                SimpleDataReadListener.listener(context, rows -> saveData(messageRows, context, rows));
            context.getSimpleExcelReader().read(OrgCompanyNumberDTO.class, excelDataListener, headerNumber);
        }
        return context;
    }

    /**
     * Checks run in a fixed order: read validation, action, organisation lookup, organisation
     * type, then the number lookup. The first check that fails records fail for that row and moves
     * on to the next row.
     */
    public void saveData(MessageRow messageRow, Context context, List<OrgCompanyNumberDTO> list) {
        if(log.isDebugEnabled()) {
            log.debug("list:{}", JsonUtils.toJson(list));
        }
        for (OrgCompanyNumberDTO dto : list) {
            try {
                // Rows that failed cell validation during reading are reported with their stored
                // message and are never looked up.
                if(!dto.getValidatedStatus()) {
                    messageRow.fail(dto.getRowIndex(), dto.getValidatedMessage());
                    continue;
                }
                if(!ACTION_LISTS.contains(dto.getAction())){
                    messageRow.fail(dto.getRowIndex(), "操作类型不正确，操作类型应该为:{"+ACTION_ADD+","+ACTION_DELETE+"}");
                    continue;
                }
                // Looks up organisations with status 1 in the tenant taken from the uploaded file,
                // matching on the row's org code. It fetches only the id, tenant and type
                // attributes used below.
                OrgModel.Request.Query query = OrgModel.Request.Query.builder()
                    .tenantId(context.getFileDTO().getTenantId())
                    .orgCode(dto.getOrgCode())
                    .attributes(
                        Stream.of("orgId", "tenantId", "orgType")
                            .collect(Collectors.toSet())
                    )
                    .status(1)
                    .build();
                List<OrgStruct> orgStructList = orgService.list(query, Sort.unsorted());
                if(CollectionUtils.isEmpty(orgStructList)) {
                    String message = "未找到组织实体(" + dto.getOrgCode() + ")";
                    messageRow.fail(dto.getRowIndex(), message);
                    log.warn(message);
                    continue;
                }
                // A duplicated org code is only logged. The first entry of the unsorted list is
                // used, so the organisation chosen depends on the order the lookup returns.
                if(orgStructList.size() > 1) {
                    log.warn("ORG_CODE_DUPLICATE:{}", dto.getOrgCode());
                }
                OrgStruct orgStruct = orgStructList.get(0);
                // Only an organisation whose type equals OrgType.COMPANY's string value may hold
                // numbers; any other type fails the row.
                if (!OrgType.COMPANY.getValueStr().equals(orgStruct.getOrgType())) {
                    messageRow.fail(dto.getRowIndex(), "该组织不能绑定编号");
                    continue;
                }
                // The lookup is on tenant and number only, not on the organisation. An add fails if
                // any organisation in the tenant already has the number, and a delete removes
                // only the matches held by this organisation.
                List<OrgCompanyNo> orgCompanyNos = orgCompanyNoDao.findAll(
                    OrgCompanyNoQueryHelper.querySpecification(
                    OrgCompanyNoModel.Request.Query.builder()
                        .tenantId(orgStruct.getTenantId())
                        .companyNo(dto.getCompanyNumber())
                        .build()
                ));
                if(ACTION_ADD.equals(dto.getAction())) {
                    if (!orgCompanyNos.isEmpty()) {
                        String message = "编号已存在";
                        messageRow.fail(dto.getRowIndex(), message);
                        log.warn(message);
                        continue;
                    }
                    // saveCompanyNos takes a set, so the row's single number is wrapped in a
                    // one-element set, and the false flag is passed through unchanged.
                    Set<String> orgNumSet = new HashSet<>();
                    orgNumSet.add(dto.getCompanyNumber());
                    companyService.saveCompanyNos(orgStruct.getOrgId(), orgNumSet, false);
                } else {
                    // Example: the tenant has the number under organisations 7 and 9. A delete row
                    // naming 7 keeps and deletes only the record for 7, while a row naming 8
                    // filters down to nothing and fails.
                    orgCompanyNos = orgCompanyNos.stream()
                        .filter(no -> Objects.equals(no.getOrgStructId(), orgStruct.getOrgId()))
                        .collect(Collectors.toList());
                    if (orgCompanyNos.isEmpty()) {
                        String message = "编号不存在";
                        messageRow.fail(dto.getRowIndex(), message);
                        log.warn(message);
                        continue;
                    }
                    orgCompanyNoDao.deleteAll(orgCompanyNos);
                }
                messageRow.success(dto.getRowIndex());
            } catch (Exception e) {
                log.warn("导入公司组织编号出错:{}", dto, e);
                messageRow.fail(dto.getRowIndex(), "处理出错");
            }
        }
        // Results are stored under the fixed SHEET_NAME key, not the sheet's own name, once per
        // call after the whole list has been processed.
        context.messageRow(SHEET_NAME, messageRow);
    }

}
