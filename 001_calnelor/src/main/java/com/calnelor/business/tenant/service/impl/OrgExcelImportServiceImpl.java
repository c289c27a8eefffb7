/*
 * Imports organizations and their companies from a workbook whose sheets are named 公司 and 组织.
 * importExcel reads the company sheet and then the org sheet, keeping only rows that passed
 * validation and recording failed rows per sheet through the shared Context. saveOrgData merges
 * company rows by tax number and turns each org row into a save request linked to a company from
 * the sheet or one already stored. It sorts the requests by whether their own and parent org codes
 * are already stored, then persists them one batch after another off the calling thread. Terminal
 * and device authorization values collected from org rows are saved last, under keys built from
 * the tenant id.
 */
package com.calnelor.business.tenant.service.impl;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.company.service.CompanyExtensionService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.ExcelValidator;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.excel.OrgCompanyExcelImportData;
import com.calnelor.business.tenant.excel.OrgExcelImportData;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.OrgTypeService;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgType;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.utils.BatchUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.web.utils.SpringContextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.RollbackException;

import lombok.SneakyThrows;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service for the org import business type; the single constructor receives
 * all collaborators by injection.
 */
@Service
public class OrgExcelImportServiceImpl implements ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(OrgExcelImportServiceImpl.class);

    private final OrgService orgService;

    private final SaveOrgService saveOrgService;

    private final CompanyService companyService;

    private final CompanyExtensionService companyExtensionService;

    private final OrgTypeService orgTypeService;

    /**
     * Header row count per sheet name, passed to the reader for each sheet; both sheets use 2.
     */
    private static final HashMap<String, Integer> HEADER_MAP;

    static {
        // Initial capacity 2 matches the two sheet names put below.
        HEADER_MAP = new HashMap<>(2);
        HEADER_MAP.put("公司", 2);
        HEADER_MAP.put("组织", 2);
    }

    public OrgExcelImportServiceImpl(OrgService orgService,
                                     SaveOrgService saveOrgService,
                                     CompanyService companyService,
                                     CompanyExtensionService companyExtensionService,
                                     OrgTypeService orgTypeService) {
        this.orgService = orgService;
        this.saveOrgService = saveOrgService;
        this.companyService = companyService;
        this.companyExtensionService = companyExtensionService;
        this.orgTypeService = orgTypeService;
    }

    /**
     * Returns the static map itself, not a copy, so any change a caller makes is also seen by
     * readSheet1 and readSheet2.
     */
    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return HEADER_MAP;
    }

    /**
     * Builds an EasyExcel listener that buffers org rows, validates each full buffer and hands the
     * validated rows to the consumer; the returned listener keeps its own buffer, so it serves one
     * read.
     */
    @SuppressWarnings("DuplicatedCode")
    public static AnalysisEventListener<OrgExcelImportData> listener(Context context, Consumer<List<OrgExcelImportData>> consumer) {
        return new AnalysisEventListener<OrgExcelImportData>() {
            private List<OrgExcelImportData> list = new ArrayList<>();

            // Fixed when the listener is created: the file's batch size if the context has a file
            // DTO, else 3000 rows per flush.
            private final int batchSize = context.getFileDTO() != null ? context.getFileDTO().getBatchSize() : 3000;

            @SuppressWarnings("DuplicatedCode")
            @Override
            public void invoke(OrgExcelImportData data, AnalysisContext analysisContext) {
                // The sheet row index is stored on each row so that later error messages can point
                // back to the exact sheet line.
                if (data != null) {
                    Integer rowIndex = analysisContext.readRowHolder().getRowIndex();
                    data.setRowIndex(rowIndex);

                    final ExcelFileDTO importFileDTO = context.getFileDTO();
                    if (importFileDTO != null) {
                        Long tenantId = importFileDTO.getTenantId();
                        if (tenantId != null) {
                            data.setTenantId(tenantId);
                        }
                    }
                }
                // Once the buffer reaches the batch size it is flushed; with 7000 rows and a batch
                // of 3000, flushes happen at row 3000 and row 6000, and doAfterAllAnalysed flushes
                // the last 1000.
                list.add(data);
                if (list.size() >= batchSize) {
                    process(list);
                }
            }

            @Override
            public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext analysisContext) {
                // Keeps the parsed header cells in the context under this sheet's name before the
                // default header handling runs.
                context.setHeadMap(analysisContext.readSheetHolder().getSheetName(), headMap);
                super.invokeHead(headMap, analysisContext);
            }


            @Override
            public void onException(Exception exception, AnalysisContext context) throws Exception {
                // Rows already buffered are validated and handed on before the exception is passed
                // to the default handling, so they are not lost when reading stops.
                if (list.size() > 0) {
                    process(list);
                }
                super.onException(exception, context);
            }

            // Flushes the rows left after the last full batch; an empty buffer is skipped, so the
            // consumer is never called with an empty list from here.
            public void doAfterAllAnalysed(AnalysisContext context) {
                if (list.size() > 0) {
                    process(list);
                }
            }

            // SneakyThrows lets the checked exceptions from future.get() leave this method without
            // being declared or wrapped.
            @SneakyThrows
            private void process(List<OrgExcelImportData> dataList) {
                // Validation and the consumer work on a copy, so clearing the buffer afterwards
                // does not empty the list they were given.
                List<OrgExcelImportData> dataToProcess = new ArrayList<>(dataList);
                CompletableFuture<Void> future =
                        BatchUtils.doBatchAsync(dataToProcess, this::batchValidate);

                // Blocks until every row in the copy has been validated, so the consumer only sees
                // rows whose validated status is already set.
                future.get();
                consumer.accept(dataToProcess);
                // The buffer is cleared only after the consumer returns, so a failure in
                // validation or in the consumer leaves the rows in the buffer.
                list.clear();
            }

            // Applies the shared validator to each row; it sets the validated status and message
            // that readSheet2's consumer checks.
            private void batchValidate(List<OrgExcelImportData> dataList) {
                dataList.forEach(ExcelValidator::validate);
            }

        };
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_IMPORT;
    }

    /**
     * Reads both sheets fully into memory first and only then saves, because org rows must be
     * matched against company rows by tax number.
     */
    @Override
    public Context importExcel(Context context) {

        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        List<OrgExcelImportData> orgDatas = new ArrayList<>();
        List<OrgCompanyExcelImportData> companyDatas = new ArrayList<>();
        readSheet(context, sheets, orgDatas, companyDatas);
        saveOrgData(context, orgDatas, companyDatas);
        return context;
    }

    /**
     * The company sheet is read before the org sheet; either one is skipped when the workbook has
     * no sheet with that exact name.
     */
    private void readSheet(Context context, List<ExcelSheet> sheets, List<OrgExcelImportData> orgDatas, List<OrgCompanyExcelImportData> companyDatas) {
        Optional<ExcelSheet> sheet1Optional = sheets.stream().filter(sheet -> "公司".equals(sheet.getSheetName())).findAny();
        if (sheet1Optional.isPresent()) {
            readSheet1(context, companyDatas);
        }
        Optional<ExcelSheet> sheet2Optional = sheets.stream().filter(sheet -> "组织".equals(sheet.getSheetName())).findAny();
        if (sheet2Optional.isPresent()) {
            readSheet2(context, orgDatas);
        }

    }

    /**
     * Reads the company sheet with the generic row listener and collects each row whose validated
     * status is true into companyDatas.
     */
    private void readSheet1(Context context, List<OrgCompanyExcelImportData> companyDatas) {

        // Falls back to 2 header rows when the sheet name has no entry in the header map.
        Integer headerNumber = HEADER_MAP.get("公司");
        if (headerNumber == null) {
            headerNumber = 2;
        }
        // A message row for the sheet is registered in the context before reading, so failures
        // found while reading have somewhere to go.
        MessageRow messageRow = new MessageRow("公司");
        context.messageRow("公司", messageRow);
        AnalysisEventListener<OrgCompanyExcelImportData> excelReadListener =
                SimpleDataReadListener.listener(context, rows -> {
                    log.info("consume company data, size:{}", rows.size());
                    for (OrgCompanyExcelImportData row : rows) {
                        // Rows that failed validation get their message recorded and are left out
                        // of companyDatas, so saveOrgData never sees them.
                        if (!row.getValidatedStatus()) {
                            log.debug("数据校验不通过, continue");
                            messageRow.fail(row.getRowIndex(), row.getValidatedMessage());
                            continue;
                        }
                        companyDatas.add(row);
                    }
                });

        // Reading is driven by the listener, so companyDatas is filled as batches are flushed and
        // is complete once this call returns.
        context.getSimpleExcelReader().read(OrgCompanyExcelImportData.class, excelReadListener, "公司", headerNumber);

    }

    /**
     * Same steps as readSheet1 for the org sheet, but with this class's own listener, which also
     * stamps the tenant id from the file DTO on each row.
     */
    private void readSheet2(Context context, List<OrgExcelImportData> orgDatas) {

        Integer headerNumber = HEADER_MAP.get("组织");
        if (headerNumber == null) {
            headerNumber = 2;
        }
        MessageRow messageRow = new MessageRow("组织");
        context.messageRow("组织", messageRow);
        AnalysisEventListener<OrgExcelImportData> excelReadListener =
                listener(context, rows -> {
                    log.info("consume org data, size:{}", rows.size());
                    for (OrgExcelImportData row : rows) {
                        if (!row.getValidatedStatus()) {
                            log.debug("数据校验不通过, continue");
                            messageRow.fail(row.getRowIndex(), row.getValidatedMessage());
                            continue;
                        }
                        orgDatas.add(row);
                    }
                });

        context.getSimpleExcelReader().read(OrgExcelImportData.class, excelReadListener, "组织", headerNumber);

    }

    /**
     * The raw and unchecked suppressions cover the raw Map casts that store CompanyApply objects
     * in the map of CompanyDto values.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveOrgData(Context context, List<OrgExcelImportData> orgDatas, List<OrgCompanyExcelImportData> companyDatas) {

        log.info("saving org data,company size={},org size={}", companyDatas.size(), orgDatas.size());

        // Company objects keyed by tax number; when a tax number repeats in the sheet, the first
        // row's object is kept.
        Map<String, CompanyDto> companies = new HashMap<>(companyDatas.size());
        // Sheet row index of the first company row for each tax number, used to mark that company
        // row when its org or authorization save fails.
        Map<String, Integer> companyRows = new HashMap<>(companyDatas.size());
        // Company sheet row by tax number; it is written before the duplicate checks, so when a
        // tax number repeats the last row wins here.
        Map<String, OrgCompanyExcelImportData> companyRowData = new HashMap<>(companyDatas.size());
        // Entries of (tax number, org row index, authorization value) for terminal authorization;
        // deviceTripleList holds the same shape for device authorization.
        List<Triple<String, Integer, Integer>> tripleList = new ArrayList<>();
        List<Triple<String, Integer, Integer>> deviceTripleList = new ArrayList<>();
        // Org rows keyed by tax number, with the later row kept on a clash; it is used only to
        // check that each company row has a matching org row.
        Map<String, OrgExcelImportData> orgExcelImportDataMap = orgDatas.stream().collect(Collectors.toMap(OrgExcelImportData::getTaxNum, Function.identity(), (oldKey, newKey) -> newKey));

        // company merge
        for (OrgCompanyExcelImportData companyData : companyDatas) {
            // Rows built by readSheet1 already passed validation; this check only matters when the
            // method is called with other data.
            if (!companyData.getValidatedStatus()) {
                log.info("公司数据校验不通过, continue");
                continue;
            }
            // Three cases follow: a new company becomes a fresh CompanyApply, an existing company
            // is updated in place, and otherwise the row's own CompanyApply is updated.
            companyRowData.put(companyData.getTaxNum(), companyData);

            // The fields excluded from the copy are the company and application objects held on
            // the row, so they are not copied onto the target.
            if (companyData.isNew()) {
                final CompanyApply companyApply = new CompanyApply();
                BeanUtils.copyProperties(companyData, companyApply, Stream.of("company", "companyApply").toArray(String[]::new));
                // Numeric columns arrive as text and are converted only when not blank;
                // Integer.valueOf throws NumberFormatException for non-numeric text, which this
                // method does not catch.
                if(StringUtils.isNotBlank(companyData.getBusinessTimeLong())) {
                    companyApply.setBusinessTimeLong(Integer.valueOf(companyData.getBusinessTimeLong()));
                }
                if(StringUtils.isNotBlank(companyData.getManagerIdCardTimeLong())) {
                    companyApply.setManagerIdCardTimeLong(Integer.valueOf(companyData.getManagerIdCardTimeLong()));
                }
                if(StringUtils.isNotBlank(companyData.getProxyManagerIdCardTimeLong())) {
                    companyApply.setProxyManagerIdCardTimeLong(Integer.valueOf(companyData.getProxyManagerIdCardTimeLong()));
                }
                if(StringUtils.isNotBlank(companyData.getPlatManagerStatus())) {
                    companyApply.setPlatManagerStatus(Integer.valueOf(companyData.getPlatManagerStatus()));
                }
                if(StringUtils.isNotBlank(companyData.getTaxpayerQualificationType())) {
                    companyApply.setTaxpayerQualificationType(Integer.valueOf(companyData.getTaxpayerQualificationType()));
                }
                // A repeated tax number adds a duplicate message to the later row but leaves the
                // first row's object in place.
                if (companies.get(companyApply.getTaxNum()) != null) {
                    context.messageRow("公司", companyData.getRowIndex(), "公司税号(" + companyApply.getTaxNum() + ")已重复");
                } else {
                    ((Map) companies).put(companyApply.getTaxNum(), companyApply);
                }
                // companyRows gets its own duplicate check, so a repeated tax number adds a second
                // duplicate message to the same row.
                if (companyRows.get(companyApply.getTaxNum()) != null) {
                    context.messageRow("公司", companyData.getRowIndex(), "公司税号(" + companyApply.getTaxNum() + ")已重复");
                } else {
                    companyRows.put(companyApply.getTaxNum(), companyData.getRowIndex());
                }

            } else if (companyData.getCompany() != null) {
                // The stored company object is changed in place with the sheet values; only the
                // taxpayer qualification type is converted from text here.
                final Company company = companyData.getCompany();
                BeanUtils.copyProperties(companyData, company, Stream.of("company", "companyApply").toArray(String[]::new));
                if(StringUtils.isNotBlank(companyData.getTaxpayerQualificationType())) {
                    company.setTaxpayerQualificationType(Integer.valueOf(companyData.getTaxpayerQualificationType()));
                }
                if (companies.get(company.getTaxNum()) != null) {
                    context.messageRow("公司", companyData.getRowIndex(), "公司税号(" + company.getTaxNum() + ")已重复");
                } else {
                    companies.put(company.getTaxNum(), company);
                }
                if (companyRows.get(companyData.getTaxNum()) != null) {
                    context.messageRow("公司", companyData.getRowIndex(), "公司税号(" + companyData.getTaxNum() + ")已重复");
                } else {
                    companyRows.put(companyData.getTaxNum(), companyData.getRowIndex());
                }
            } else {
                // The row's existing CompanyApply receives the sheet values and goes through the
                // same duplicate checks as the other two cases.
                final CompanyApply companyApply = companyData.getCompanyApply();
                BeanUtils.copyProperties(companyData, companyApply, Stream.of("company", "companyApply").toArray(String[]::new));
                if (companies.get(companyApply.getTaxNum()) != null) {
                    context.messageRow("公司", companyData.getRowIndex(), "公司税号(" + companyApply.getTaxNum() + ")已重复");
                } else {
                    ((Map) companies).put(companyApply.getTaxNum(), companyApply);
                }
                if (companyRows.get(companyData.getTaxNum()) != null) {
                    context.messageRow("公司", companyData.getRowIndex(), "公司税号(" + companyData.getTaxNum() + ")已重复");
                } else {
                    companyRows.put(companyData.getTaxNum(), companyData.getRowIndex());
                }
            }

            // Every valid company row is marked as a success or as lacking an org row, even when
            // it was also reported as a duplicate above.
            String taxNum = companyData.getTaxNum();

            if (orgExcelImportDataMap.containsKey(taxNum)) {
                context.success("公司", companyData.getRowIndex());
            } else {
                context.messageRow("公司", companyData.getRowIndex(), "公司税号为：(" + taxNum + ")的公司，相应对应组织校验没有通过或没有组织");
            }
        }

        // org data save
        List<Pair<OrgModel.Request.Save, Integer>> orgPairs = new ArrayList<>();
        // 查询转换 orgType 为 id
        List<OrgType> sysOrgTypeList = orgTypeService.findByOrgTypeNamesAndTenantId(Stream.of("公司", "其它组织").collect(Collectors.toSet()), 0L);
        // Tenant org types are looked up by the names used in the org sheet; the system types 公司
        // and 其它组织 are looked up under tenant 0.
        Set<String> orgTypeNames = orgDatas.stream().map(OrgExcelImportData::getOrgType).collect(Collectors.toSet());
        List<OrgType> orgTypeList = this.orgTypeService.findByOrgTypeNamesAndTenantId(orgTypeNames, UserInfoHolder.get().getTenantId());
        sysOrgTypeList.addAll(orgTypeList);
        // On a name clash the first entry is kept, and system types come first in the list, so a
        // system type wins over a tenant type of the same name.
        Map<String, OrgType> orgTypeMap = sysOrgTypeList.stream().collect(Collectors.toMap(OrgType::getName, Function.identity(), (oldKey, newKey) -> oldKey));
        Map<String, Boolean> companyMap = new HashMap<>();
        // Each valid org row either gets a message and is skipped, is skipped silently when an
        // existing org cannot be found, or becomes a save request marked as a success.
        for (OrgExcelImportData orgData : orgDatas) {
            Integer orgTypeId;

            if (!orgData.getValidatedStatus()) {
                log.info("组织数据校验不通过, continue");
                continue;
            }
            // The org type column may hold the numeric value of the COMPANY or NORMAL type as
            // text, or a type name that is looked up in orgTypeMap; a missing value means NORMAL.
            if (orgData.getOrgType() != null) {
                if (orgData.getOrgType().equals(String.valueOf(com.calnelor.tenant.security.core.domain.OrgType.COMPANY.value()))) {
                    orgTypeId = (com.calnelor.tenant.security.core.domain.OrgType.COMPANY.value());
                } else if (orgData.getOrgType().equals(String.valueOf(com.calnelor.tenant.security.core.domain.OrgType.NORMAL.value()))) {
                    orgTypeId = (com.calnelor.tenant.security.core.domain.OrgType.NORMAL.value());
                } else {
                    OrgType orgType = orgTypeMap.get(orgData.getOrgType());
                    if (null == orgType) {
                        context.messageRow("组织", orgData.getRowIndex(), "不存在的组织类型(" + orgData.getOrgType() + ")");
                        continue;
                    }
                    orgTypeId = orgType.getOrgTypeId();
                }
            } else {
                orgTypeId = (com.calnelor.tenant.security.core.domain.OrgType.NORMAL.value());
            }

            // A new org of company type must carry a tax number; an existing org of company type
            // may leave it blank.
            if (orgData.isNew() && orgTypeId.equals(com.calnelor.tenant.security.core.domain.OrgType.COMPANY.value()) && StringUtils.isBlank(orgData.getTaxNum())) {
                context.messageRow("组织", orgData.getRowIndex(), "组织类型为公司时，税号不能为空，且税号在公司sheet中存在");
                continue;
            }

            OrgModel.Request.Save orgSave = new OrgModel.Request.Save();
            CompanyDto companyDto = null;
            if (StringUtils.isNotBlank(orgData.getTaxNum())) {

                // 同一税号在组织sheet中只能出现一次
                if (companyMap.containsKey(orgData.getTaxNum())) {
                    context.messageRow("组织", orgData.getRowIndex(), "新增组织税号(" + orgData.getTaxNum() + ")已存在");
                    continue;
                }
                // Remembers the tax number so a second org row with it is rejected; only the key
                // is read, the stored value is not.
                companyMap.put(orgData.getTaxNum(), false);
                // The company comes from the company sheet if present, otherwise from a stored
                // company with that tax number.
                companyDto = companies.get(orgData.getTaxNum());
                if (companyDto == null) {
                    final Optional<Company> company = companyService.findOneByTaxNum(orgData.getTaxNum());

                    // 公司sheet中没有该税号时，使用已存在的公司数据
                    if (company.isPresent()) {
                        companyDto = company.get();
                        orgSave.setWithApplication(false);
                    }
                }
                // 公司sheet和已有公司中都没有该税号时，校验不通过
                if (companyDto == null) {
                    context.messageRow("组织", orgData.getRowIndex(), "新增组织税号不存在");
                    continue;
                }

                //有税号则改组织类型为公司
                orgData.setOrgType(com.calnelor.tenant.security.core.domain.OrgType.COMPANY.getValueStr());
                OrgCompanyExcelImportData orgCompanyExcelImportData = companyRowData.get(orgData.getTaxNum());
                // This overrides the flag set just above: an application is sent only when the
                // company sheet has a row for this tax number and that row is new.
                orgSave.setWithApplication(orgCompanyExcelImportData != null && orgCompanyExcelImportData.isNew());

                // company auth save后处理
                final Integer terminalAuth = StringUtils.isBlank(orgData.getTerminalAuth()) ? 1 : Integer.parseInt(orgData.getTerminalAuth());
                // A blank authorization value defaults to 1; Integer.parseInt throws for
                // non-numeric text. The same rule applies to device authorization below.
                tripleList.add(Triple.of(orgData.getTaxNum(), orgData.getRowIndex(), terminalAuth));

                final Integer deviceAuth = StringUtils.isBlank(orgData.getDeviceAuth()) ? 1 : Integer.parseInt(orgData.getDeviceAuth());
                deviceTripleList.add(Triple.of(orgData.getTaxNum(), orgData.getRowIndex(), deviceAuth));
            } else {
                // Without a tax number the row keeps the type resolved above, stored as the type
                // id in text form.
                orgData.setOrgType(String.valueOf(orgTypeId));
            }
            // An existing org without its stored org attached is skipped with no message and no
            // success mark.
            if (!orgData.isNew()) {
                final OrgStruct org = orgData.getOrg();
                if (org == null) {
                    continue;
                }
                orgSave.setOrgId(org.getOrgId());
            }

            CompanyModel.Request.Save companySave = new CompanyModel.Request.Save();
            // Sheet values are copied onto the request after the org id is set, again leaving out
            // the company and application objects.
            BeanUtils.copyProperties(orgData, orgSave, Stream.of("company", "companyApply").toArray(String[]::new));
            if(StringUtils.isNotBlank(orgData.getStatus())) {
                orgSave.setStatus(Integer.valueOf(orgData.getStatus()));
            }
            if (companyDto != null) {
                BeanUtils.copyProperties(companyDto, companySave);
                orgSave.setCompany(companySave);
            }
            // Each request is kept with its sheet row index so that a save failure can be reported
            // against the right row.
            orgPairs.add(Pair.of(orgSave, orgData.getRowIndex()));

            // The row is marked a success before it is saved; a failure during saving later adds a
            // message for the same row.
            context.success("组织", orgData.getRowIndex());
        }

        // 使用已存在的excelThreadPoolExecutor线程池，查出尚不存在的组织代码，用于组织关系的排序
        ThreadPoolExecutor threadPoolExecutor = SpringContextUtil.getBean("excelThreadPoolExecutor", ThreadPoolExecutor.class);
        // Splits the requests into about one batch per core thread: 100 requests with 8 core
        // threads gives a batch of 12, so 9 batches; with 8 or fewer requests the batch size is 1.
        int batchSize = orgPairs.size() > threadPoolExecutor.getCorePoolSize() ? (orgPairs.size() / threadPoolExecutor.getCorePoolSize()) : 1;
        List<List<Pair<OrgModel.Request.Save, Integer>>> splistList = ListUtils.partition(orgPairs, batchSize);
        List<CompletableFuture<Set<String>>> futureList = new ArrayList<>();

        splistList.forEach(item -> futureList.add(CompletableFuture.supplyAsync(() -> {
            // Each batch asks the org service, on the excel pool, which org codes are not yet
            // stored for their tenant; those codes drive the sort below.
            Set<String> orgCodes = item.stream().map(Pair::getLeft).filter(org -> orgService.findByTenantIdAndOrgCode(org.getTenantId(), org.getOrgCode()).isEmpty()).map(OrgModel.Request.Save::getOrgCode).collect(Collectors.toSet());
            return orgCodes;
        }, threadPoolExecutor)));

        // Waits for all lookups before reading any result; a failed batch has its stack trace
        // printed and adds no codes, and the method goes on.
        CompletableFuture<Void> future = CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]));
        Set<String> savingOrgCode = new HashSet<>();
        try {
            future.get();
            futureList.forEach(item -> {
                try {
                    Set<String> result = item.get();
                    savingOrgCode.addAll(result);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            });

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        if (CollectionUtils.isNotEmpty(orgPairs)) {
            // Sort key is -1, 0 or 1: one point added when the parent code is not yet stored and
            // one taken off when the row's own code is not yet stored. For example, a row with only
            // a new own code sorts before a row whose parent and own code are both new, which sorts
            // before a row with only a new parent code. Sorting a list stream is stable, so rows with
            // equal keys keep their sheet order.
            orgPairs = orgPairs.stream().sorted(Comparator.comparing(pair -> {
                // Each request is scanned against the set of new codes for both its parent code
                // and its own code.
                final OrgModel.Request.Save save = pair.getLeft();
                int comparing = 0;
                if (savingOrgCode.stream().anyMatch(code -> code.equals(save.getParentCode()))) {
                    comparing++;

                }
                if (savingOrgCode.stream().anyMatch(code -> code.equals(save.getOrgCode()))) {
                    comparing--;
                }
                return comparing;
            })).collect(Collectors.toList());

            //执行异步保存
            asyncSave(orgPairs, context, companyRows, batchSize);
        }

        // company auth save
        final String terminalKey = "terminal_" + context.getFileDTO().getTenantId();
        // Runs only after asyncSave has returned, so authorization is written after every org save
        // has been attempted.
        asyncSaveCompanyAuth(tripleList, context, companyRows, batchSize, terminalKey);

        // Device authorization uses the same tax numbers and rows but its own key, built from the
        // tenant id of the imported file.
        final String deviceKey = "device_" + context.getFileDTO().getTenantId();
        asyncSaveCompanyAuth(deviceTripleList, context, companyRows, batchSize, deviceKey);
    }

    /**
     * SneakyThrows lets the checked exceptions from the final get() leave the method undeclared.
     */
    @SneakyThrows
    private void asyncSave(List<Pair<OrgModel.Request.Save, Integer>> orgPairs, Context context, Map<String, Integer> companyRows, int batchSize) {
        // Uses the batch size worked out for the code lookups, so requests are saved in the same
        // chunks.
        List<List<Pair<OrgModel.Request.Save, Integer>>> pairList = ListUtils.partition(orgPairs, batchSize);
        List<CompletableFuture<Void>> dtFutureList = new ArrayList<>();
        // runAsync without an executor runs on the common pool. Each batch starts only after the
        // previous one has finished, so the sorted order is kept. Every batch is awaited before
        // returning.
        pairList.forEach(item -> dtFutureList.add(dtFutureList.isEmpty()
                ? CompletableFuture.runAsync(() -> doBatch(item, context, companyRows))
                : dtFutureList.get(dtFutureList.size() - 1).thenRunAsync(() -> doBatch(item, context, companyRows))));
        // If one batch throws, the batches chained after it do not run, and the exception reaches
        // the caller.
        CompletableFuture.allOf(dtFutureList.toArray(new CompletableFuture[0])).get();
    }

    /**
     * Saves each request through the org persistence service with overwrite and company merge
     * turned on, recording failures per row instead of stopping the batch.
     */
    private void doBatch(List<Pair<OrgModel.Request.Save, Integer>> orgPairs, Context context, Map<String, Integer> companyRows) {
        // The batch runs on a pool thread, so the importing user and trail info are copied from
        // the context into their holders before any save.
        if (context.getAuthorizedUser() != null) {
            UserInfoHolder.put(context.getAuthorizedUser());
        }
        TrailInfo trailInfo = context.getTrailInfo();
        if (null != trailInfo) {
            TrailInfoHolder.put(trailInfo);
        }
        try {
            for (Pair<OrgModel.Request.Save, Integer> savingPair : orgPairs) {
                final OrgModel.Request.Save save = savingPair.getLeft();
                Integer rowIndex = savingPair.getRight();
                // Overwrite, merge company and overwrite secondary company are all set true, so
                // existing orgs and companies receive the sheet values.
                final PersistenceOrgContext orgContext = PersistenceOrgContext.of()
                        .tenantId(save.getTenantId())
                        .orgRequest(save)
                        .isOverwrite(Boolean.TRUE)
                        .isMergeCompany(Boolean.TRUE)
                        .isOverwriteSecondaryCompany(Boolean.TRUE)
                        .build();
                try {
                    saveOrgService.persistenceOrg(orgContext);
                } catch (Exception e) {
                    log.warn("save data error rowIndex{}, message:{},cause:{}", rowIndex, e.getMessage(), e.getCause());
                    // A RollbackException is recorded on the org row as an unknown error, any
                    // other exception with its message. Either way the company row is marked
                    // failed and the loop moves on to the next row.
                    if (e instanceof RollbackException) {
                        String message = "未知错误";
                        setCompanyErrorMessage(save, companyRows, context);
                        context.messageRow("组织", rowIndex, message);
                    } else {
                        context.messageRow("组织", rowIndex, e.getMessage());
                        setCompanyErrorMessage(save, companyRows, context);
                    }
                }

            }
        } finally {
            // The user and trail holders are cleared only when this method filled them.
            if (context.getAuthorizedUser() != null) {
                UserInfoHolder.clearContext();
            }
            if (null != trailInfo) {
                TrailInfoHolder.put(null);
            }
        }
    }

    /**
     * Marks the company sheet row failed when a saved org carried a company whose tax number came
     * from the company sheet; with no company, a blank tax number or no matching row it does
     * nothing.
     */
    private void setCompanyErrorMessage(OrgModel.Request.Save save, Map<String, Integer> params, Context context) {
        if (save.getCompany() == null) {
            return;
        }
        String taxNum = save.getCompany().getTaxNum();
        if (StringUtils.isBlank(taxNum)) {
            return;
        }
        if (!params.containsKey(taxNum)) {
            return;
        }
        final Integer rowIndex = params.get(taxNum);
        context.messageRow("公司", rowIndex, "失败");
    }

    /**
     * Splits the authorization entries into batches and runs them at the same time on the common
     * pool; an empty list yields no batches and returns at once.
     */
    private void asyncSaveCompanyAuth(List<Triple<String, Integer, Integer>> list, Context context, Map<String, Integer> companyRow, int batchSize, String key) {
        List<CompletableFuture<Void>> completableFutureList = new ArrayList<>();
        final List<List<Triple<String, Integer, Integer>>> partitionList = ListUtils.partition(list, batchSize);
        partitionList.forEach(item -> completableFutureList.add(CompletableFuture.runAsync(() -> batchSaveCompanyAuth(item, context, companyRow, key))));
        try {
            // Row failures are caught inside each batch, so this catch only sees a batch that
            // failed outside that handling, and it turns that into an IllegalArgumentException
            // naming the key.
            CompletableFuture.allOf(completableFutureList.toArray(new CompletableFuture[0])).get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("error to async batch save company auth {}", e.getMessage());
            throw new IllegalArgumentException("保存鉴权失败，key:" + key);
        }
    }

    /**
     * Entries hold the tax number on the left, the org row index in the middle and the
     * authorization value on the right.
     */
    private void batchSaveCompanyAuth(List<Triple<String, Integer, Integer>> dataList, Context context, Map<String, Integer> companyRow, String key) {
        dataList.forEach(item -> {
            try {
                // A failed entry is reported on its org row and, when the company sheet has that
                // tax number, on the company row too; the next entry is still tried.
                companyExtensionService.setCompanyAuthByTaxNum(item.getLeft(), item.getRight(), key);
            } catch (Exception e) {
                log.error("save auth error,rowIndex={} taxNum={},message={}", item.getMiddle(), item.getLeft(), e.getMessage());
                context.messageRow("组织", item.getMiddle(), e.getMessage());
                final Integer companyIndex = companyRow.get(item.getLeft());
                if (companyIndex != null) {
                    context.messageRow("公司", companyIndex, "鉴权导入失败");
                }
            }
        });
    }

}
