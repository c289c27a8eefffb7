/*
 * Imports an organisation workbook with two sheets, "公司" (companies) and "组织" (orgs). importExcel
 * reads the company sheet and then the org sheet through EasyExcel listeners, which validate rows
 * in chunks and keep only the rows that pass. saveOrgData then turns those rows into company DTOs
 * and org save requests. It checks in parallel on the excelThreadPoolExecutor which org codes do
 * not exist yet, sorts the requests so newly created orgs come first, and persists them chunk
 * after chunk through asyncSave and doBatch. Terminal and device permissions for company orgs are
 * saved afterwards by asyncSaveCompanyAuth, and every result or error is reported per sheet row
 * through the shared Context.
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
import com.calnelor.business.excel.DataRow;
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
 * Serves ExcelConfigBusinessType.ORG_IMPORT and holds no per-import state in fields, so everything
 * for one import travels in the Context and in local variables.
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
     * Maps each sheet name to the header number that readSheet1 and readSheet2 pass to the reader;
     * both sheets use 2.
     */
    private static final HashMap<String, Integer> HEADER_MAP = new HashMap<>(2);

    static {
        HEADER_MAP.put("公司", 2);
        HEADER_MAP.put("组织", 2);

    }

    /**
     * Reader初始化
     *
     * @param orgService
     * @param saveOrgService
     * @param companyService
     * @param companyExtensionService
     * @param orgTypeService
     */
    public OrgExcelImportServiceImpl(final OrgService orgService, final SaveOrgService saveOrgService,
                                     final CompanyService companyService, final CompanyExtensionService companyExtensionService,
                                     final OrgTypeService orgTypeService) {
        this.orgService = orgService;
        this.saveOrgService = saveOrgService;
        this.companyService = companyService;
        this.companyExtensionService = companyExtensionService;
        this.orgTypeService = orgTypeService;
    }

    /**
     * Returns the static map itself, not a copy, so a caller that changes it also changes the
     * header numbers the readers use.
     */
    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return HEADER_MAP;
    }

    /**
     * 只对DataRow设置行号,组织数据另设租户ID
     *
     * @param context
     * @param consumer
     * @param <T>
     * @return
     */
    public static <T> AnalysisEventListener<T> listener(Context context, Consumer<List<T>> consumer) {
        // The returned listener owns its own buffer, so one instance serves one sheet read, and
        // rows reach the consumer in validated chunks rather than one at a time.
        return new AnalysisEventListener<T>() {
            private List<T> list = new ArrayList<>();
            // The chunk size comes from the file DTO and falls back to 3000 when there is none.
            // For example, with 3000 and 7000 rows, process runs from invoke at rows 3000 and
            // 6000, then once more in doAfterAllAnalysed for the last 1000.
            private int batchSize = context.getFileDTO()!=null ? context.getFileDTO().getBatchSize().intValue() : 3000;
            @Override
            public void invoke(T data, AnalysisContext analysisContext) {
                // Rows that are not DataRow are buffered without a row index or tenant ID.
                if (data instanceof DataRow) {
                    Integer rowIndex = analysisContext.readRowHolder().getRowIndex();
                    ((DataRow)data).setRowIndex(rowIndex);
                    // The tenant ID is set only when both the file DTO and its tenant ID are
                    // present; otherwise the row keeps the tenant ID it already had.
                    if(data instanceof OrgExcelImportData){
                        ExcelFileDTO importFileDTO = context.getFileDTO();
                        if(importFileDTO!=null){
                            Long tenantId = importFileDTO.getTenantId();
                            if(tenantId!=null){
                                ((OrgExcelImportData) data).setTenantId(tenantId);
                            }
                        }
                    }
                }
                list.add(data);
                // Checked after every add, so the buffer never holds more than batchSize rows
                // between flushes.
                if (list.size() >= batchSize) {
                    process(list);
                }
            }

            @Override
            public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext analysisContext) {
                // Stores the header cells under the current sheet name, so the context holds a
                // header for each sheet that was read.
                context.setHeadMap(analysisContext.readSheetHolder().getSheetName(), headMap);
                super.invokeHead(headMap, analysisContext);
            }

            @Override
            public void onException(Exception exception, AnalysisContext context) throws Exception {
                // Rows buffered before the failure are still validated and passed to the consumer,
                // and then the exception goes on to the default handling.
                if (list.size() > 0) {
                    process(list);
                }
                super.onException(exception, context);
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
                // Flushes the last partial chunk; without it, any rows after the last full chunk
                // would never reach the consumer.
                if (list.size() > 0) {
                    process(list);
                }
            }

            // Lets the checked exceptions from future.get() leave without a throws clause, so a
            // failure in validation surfaces from invoke, onException or doAfterAllAnalysed.
            @SneakyThrows
            private void process(List<T> dataList) {
                // Copies the buffer because list is cleared at the end of this method, while the
                // consumer's copy must stay intact.
                List<T> dataToProcess = new ArrayList<>(dataList);
                // BatchUtils may split validation across threads, so waiting on the future ensures
                // every row carries its validated status and message before the consumer reads
                // them.
                CompletableFuture<Void> future = BatchUtils.doBatchAsync(dataToProcess, this::batchValidate);
                future.get();
                consumer.accept(dataToProcess);
                // Cleared only after the consumer returns, so a consumer that throws leaves its
                // rows in the buffer.
                list.clear();
            }

            private void batchValidate(List<T> dataList){
                // The consumers in readSheet1 and readSheet2 then read each row's outcome through
                // getValidatedStatus and getValidatedMessage.
                dataList.forEach(ExcelValidator::validate);
            }

        };
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_IMPORT;
    }

    /**
     * 组织Excel读取
     *
     * @param context
     * @return
     */
    @Override
    public Context importExcel(Context context) {

        // Both lists are filled completely before any saving starts, so saveOrgData sees every
        // valid company row when it resolves an org's tax number.
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();

        List<OrgExcelImportData> orgDatas = new ArrayList<>();
        List<OrgCompanyExcelImportData> companyDatas = new ArrayList<>();
        readSheet(context, sheets, orgDatas, companyDatas);

        saveOrgData(context, orgDatas, companyDatas);

        return context;
    }

    private void readSheet(Context context, List<ExcelSheet> sheets, List<OrgExcelImportData> orgDatas, List<OrgCompanyExcelImportData> companyDatas) {

        //公司先读取
        Optional<ExcelSheet> sheet1Optional = sheets.stream()
                .filter(sheet -> {
                    String sheetName = sheet.getSheetName();
                    return "公司".equals(sheetName);
                }).findAny();
        // Only the presence of a sheet named "公司" is checked here, and readSheet1 then reads it by
        // that same name; a workbook without it leaves companyDatas empty.
        if (sheet1Optional.isPresent()) {
            readSheet1(context, companyDatas);
        }

        // The org sheet is optional too; without it orgDatas stays empty, no org request is built
        // and both permission lists stay empty.
        Optional<ExcelSheet> sheet2Optional = sheets.stream()
                .filter(sheet -> {
                    String sheetName = sheet.getSheetName();
                    return "组织".equals(sheetName);
                }).findAny();
        if (sheet2Optional.isPresent()) {
            readSheet2(context, orgDatas);
        }
    }

    private void readSheet1(Context context, List<OrgCompanyExcelImportData> companyDatas) {

        Integer headerNumber = OrgExcelImportServiceImpl.HEADER_MAP.get("公司");
        if(headerNumber==null){
            headerNumber = 2;
        }

        // Registers the sheet's MessageRow in the context before reading, so the failures the
        // consumer records go to the same object the context holds for this sheet.
        MessageRow messageRow = new MessageRow("公司");
        context.messageRow("公司", messageRow);

        AnalysisEventListener<OrgCompanyExcelImportData> excelReadListener = SimpleDataReadListener.listener(context, rows -> {
            log.info("consume company data, size:{}", rows.size());
            for (OrgCompanyExcelImportData row : rows) {
                // Rows that fail validation are recorded as failures on their sheet row and left
                // out of companyDatas, so saveOrgData sees only rows that passed.
                if (!row.getValidatedStatus()) {
                    log.debug("数据校验不通过, continue");
                    messageRow.fail(row.getRowIndex(),  row.getValidatedMessage());
                    continue;
                }

                companyDatas.add(row);
            }
        });
        context.getSimpleExcelReader().read(OrgCompanyExcelImportData.class, excelReadListener, "公司", headerNumber);
    }


    private void readSheet2(Context context, List<OrgExcelImportData> orgDatas) {

        Integer headerNumber = OrgExcelImportServiceImpl.HEADER_MAP.get("组织");
        if(headerNumber==null){
            headerNumber = 2;
        }

        MessageRow messageRow = new MessageRow("组织");
        context.messageRow("组织", messageRow);

        // Uses this class's listener, so each org row also carries the tenant ID from the file
        // DTO.
        AnalysisEventListener<OrgExcelImportData> excelReadListener = listener(context, rows -> {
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

    public void saveOrgData(Context context, List<OrgExcelImportData> orgDatas, List<OrgCompanyExcelImportData> companyDatas) {

        log.info("saving org data,company size={},org size={}", companyDatas.size(), orgDatas.size());
        // All three maps are keyed by tax number. They hold the DTO to attach to the org's
        // company, the company sheet row index used for error reporting, and the raw company row
        // used for the isNew check. A repeated tax number keeps the later row.
        Map<String, CompanyDto> companies = new HashMap<>(companyDatas.size());
        Map<String, Integer> companyRows = new HashMap<>(companyDatas.size());
        Map<String, OrgCompanyExcelImportData> companyRowData = new HashMap<>(companyDatas.size());
        //公司企业权限，三元组，税号，rowIndex，平台能力
        List<Triple<String, Integer, Integer>> tripleList = new ArrayList<>();
        //新增设备权限
        List<Triple<String, Integer, Integer>> deviceTripleList = new ArrayList<>();

        // When a tax number repeats, the later org row wins; this map is used only to tell whether
        // a company row has a matching org row.
        Map<String, OrgExcelImportData> orgExcelImportDataMap = orgDatas.stream().collect(Collectors.toMap(OrgExcelImportData::getTaxNum, Function.identity(), (oldData, newData) -> newData));
        for (OrgCompanyExcelImportData companyData : companyDatas) {
            if (!companyData.getValidatedStatus()) {
                log.info("公司数据校验不通过, continue");
                continue;
            }
            companyRowData.put(companyData.getTaxNum(), companyData);
            // A new company becomes a fresh CompanyApply. Its numeric fields arrive as text and
            // are converted with Integer.valueOf, so a non-numeric cell throws
            // NumberFormatException out of saveOrgData and stops the whole save.
            if (companyData.isNew()) {
                CompanyApply companyApply = new CompanyApply();
                // Skips the row's company and companyApply properties, so only the cell values are
                // copied onto the target.
                BeanUtils.copyProperties(companyData, companyApply, Stream.of("company", "companyApply").toArray(String[]::new));
                if (StringUtils.isNotBlank(companyData.getBusinessTimeLong())) {
                    companyApply.setBusinessTimeLong(Integer.valueOf(companyData.getBusinessTimeLong()));
                }
                if (StringUtils.isNotBlank(companyData.getManagerIdCardTimeLong())) {
                    companyApply.setManagerIdCardTimeLong(Integer.valueOf(companyData.getManagerIdCardTimeLong()));
                }
                if (StringUtils.isNotBlank(companyData.getProxyManagerIdCardTimeLong())) {
                    companyApply.setProxyManagerIdCardTimeLong(Integer.valueOf(companyData.getProxyManagerIdCardTimeLong()));
                }
                if (StringUtils.isNotBlank(companyData.getPlatManagerStatus())) {
                    companyApply.setPlatManagerStatus(Integer.valueOf(companyData.getPlatManagerStatus()));
                }
                if (StringUtils.isNotBlank(companyData.getTaxpayerQualificationType())) {
                    companyApply.setTaxpayerQualificationType(Integer.valueOf(companyData.getTaxpayerQualificationType()));
                }
                companies.put(companyApply.getTaxNum(), companyApply);
                companyRows.put(companyData.getTaxNum(), companyData.getRowIndex());
            } else if (companyData.getCompany() != null) {
                Company company = companyData.getCompany();
                BeanUtils.copyProperties(companyData, company, Stream.of("company", "companyApply").toArray(String[]::new));
                companies.put(company.getTaxNum(), company);
                companyRows.put(companyData.getTaxNum(), companyData.getRowIndex());

            } else {
                // Otherwise, the CompanyApply attached to the row is updated in the same way.
                CompanyApply companyApply = companyData.getCompanyApply();
                BeanUtils.copyProperties(companyData, companyApply, Stream.of("company", "companyApply").toArray(String[]::new));
                companies.put(companyApply.getTaxNum(), companyApply);
                companyRows.put(companyData.getTaxNum(), companyData.getRowIndex());
            }

            String taxNum = companyData.getTaxNum();
            // A company row counts as successful only when an org row shares its tax number. This
            // is decided before anything is saved, and later persistence or permission failures
            // add messages to the same row.
            if (orgExcelImportDataMap.containsKey(taxNum)) {
                context.success("公司", companyData.getRowIndex());
            } else {
                context.messageRow("公司", companyData.getRowIndex(), "公司税号为：(" + taxNum + ")的公司，相应对应组织校验没有通过或没有组织");
            }
        }

        List<Pair<OrgModel.Request.Save, Integer>> orgPairs = new ArrayList<>();
        // System org types are looked up under tenant 0 and the tenant's own types under the
        // current user's tenant. Because the system list comes first and the merge keeps the first
        // entry, a tenant type with the same name as a system type is shadowed.
        List<OrgType> sysOrgTypeList = orgTypeService.findByOrgTypeNamesAndTenantId(Stream.of("公司", "其它组织").collect(Collectors.toSet()), 0L);
        Set<String> orgTypeNames = orgDatas.stream().map(OrgExcelImportData::getOrgType).collect(Collectors.toSet());
        List<OrgType> orgTypeList = orgTypeService.findByOrgTypeNamesAndTenantId(orgTypeNames, UserInfoHolder.get().getTenantId());
        sysOrgTypeList.addAll(orgTypeList);
        Map<String, OrgType> orgTypeMap = sysOrgTypeList.stream().collect(Collectors.toMap(OrgType::getName, Function.identity(), (key1, key2) -> key1));
        for (OrgExcelImportData orgData : orgDatas) {
            if (!orgData.getValidatedStatus()) {
                log.info("组织数据校验不通过, continue");
                continue;
            }
            Integer orgTypeId;
            // The cell may hold the numeric value of COMPANY or NORMAL as text, or a type name
            // resolved through orgTypeMap; a missing value means NORMAL.
            if (orgData.getOrgType() != null) {
                if (orgData.getOrgType().equals(String.valueOf(com.calnelor.tenant.security.core.domain.OrgType.COMPANY.value()))) {
                    orgTypeId = com.calnelor.tenant.security.core.domain.OrgType.COMPANY.value();
                } else if (orgData.getOrgType().equals(String.valueOf(com.calnelor.tenant.security.core.domain.OrgType.NORMAL.value()))) {
                    orgTypeId = com.calnelor.tenant.security.core.domain.OrgType.NORMAL.value();
                } else {
                    // An unknown type name is reported on the org row, and the row is skipped
                    // without being marked successful.
                    OrgType orgType = orgTypeMap.get(orgData.getOrgType());
                    if (null == orgType) {
                        context.messageRow("组织", orgData.getRowIndex(), "不存在的组织类型(" + orgData.getOrgType() + ")");
                        continue;
                    }
                    orgTypeId = orgType.getOrgTypeId();
                }
            } else {
                orgTypeId = com.calnelor.tenant.security.core.domain.OrgType.NORMAL.value();
            }
            // Only new rows of company type must carry a tax number; existing company orgs pass
            // even without one.
            if (orgData.isNew()) {
                if (orgTypeId.equals(com.calnelor.tenant.security.core.domain.OrgType.COMPANY.value())) {
                    if(StringUtils.isBlank(orgData.getTaxNum())){
                        context.messageRow("组织", orgData.getRowIndex(), "组织类型为公司时，税号不能为空，且税号在公司sheet中存在");
                        continue;
                    }
                }
            }
            OrgModel.Request.Save orgSave = new OrgModel.Request.Save();
            CompanyDto companyDto = null;
            // The company is looked up first among the company sheet rows and then in the database
            // by tax number; when neither has it, the row is rejected.
            if (StringUtils.isNotBlank(orgData.getTaxNum())) {
                companyDto = companies.get(orgData.getTaxNum());
                if (companyDto == null) {
                    Optional<Company> company = companyService.findOneByTaxNum(orgData.getTaxNum());
                    if (company.isPresent()) {
                        companyDto = company.get();
                        orgSave.setWithApplication(false);
                    }
                }
                if (companyDto == null) {
                    context.messageRow("组织", orgData.getRowIndex(), "新增组织税号不存在");
                    continue;
                }

                // Any row with a tax number is saved as a company org, whatever type it was given,
                // so the resolved orgTypeId is not used for it.
                orgData.setOrgType(com.calnelor.tenant.security.core.domain.OrgType.COMPANY.getValueStr());

                //whether is new company
                OrgCompanyExcelImportData orgCompanyExcelImportData = companyRowData.get(orgData.getTaxNum());
                // withApplication is true only for a company that is new in this workbook; a
                // database company or an existing company from the sheet sets it to false,
                // replacing any earlier value.
                if (orgCompanyExcelImportData != null && orgCompanyExcelImportData.isNew()) {
                    orgSave.setWithApplication(true);
                } else {
                    orgSave.setWithApplication(false);
                }

                //终端权限默认为1
                Integer terminalAuth = StringUtils.isBlank(orgData.getTerminalAuth()) ? 1 : Integer.parseInt(orgData.getTerminalAuth());

                // Terminal and device permission entries (tax number, org row index, value) are
                // queued here and saved after all orgs. A blank cell yields 1, and a non-numeric
                // cell throws NumberFormatException out of saveOrgData.
                tripleList.add(Triple.of(orgData.getTaxNum(), orgData.getRowIndex(), terminalAuth));

                //设备权限默认为1
                Integer deviceAuth = StringUtils.isBlank(orgData.getDeviceAuth()) ? 1 : Integer.parseInt(orgData.getDeviceAuth());

                deviceTripleList.add(Triple.of(orgData.getTaxNum(), orgData.getRowIndex(), deviceAuth));
            } else {
                // Rows without a tax number keep the resolved type ID, written back as text.
                orgData.setOrgType(String.valueOf(orgTypeId));
            }

            // An existing org row must carry its OrgStruct; without one, the row is skipped
            // silently, with neither an error nor a success mark.
            if (!orgData.isNew()) {
                OrgStruct org1 = orgData.getOrg();
                if (org1 == null) {
                    continue;
                }
                orgSave.setOrgId(org1.getOrgId());
                orgSave.setIsAutoBindParentOrgUsers(false);

            }

            CompanyModel.Request.Save companySave = new CompanyModel.Request.Save();

            BeanUtils.copyProperties(orgData, orgSave, Stream.of("company").toArray(String[]::new));
            if (StringUtils.isNotBlank(orgData.getStatus())) {
                orgSave.setStatus(Integer.valueOf(orgData.getStatus()));
            }
            // The company request is filled from the resolved DTO, which is either a CompanyApply,
            // a Company from the sheet or a Company from the database.
            if (companyDto != null) {
                BeanUtils.copyProperties(companyDto, companySave);
                orgSave.setCompany(companySave);
            }
            orgPairs.add(Pair.of(orgSave, orgData.getRowIndex()));
            // The org row is marked successful as soon as its request is queued; doBatch adds an
            // error message to the same row if saving fails.
            context.success("组织", orgData.getRowIndex());
        }


        // This pool bean serves only the existence checks below; asyncSaveCompanyAuth runs its
        // chunks on the common pool instead.
        ThreadPoolExecutor threadPoolExecutor = SpringContextUtil.getBean("excelThreadPoolExecutor", ThreadPoolExecutor.class);

        // Aims at about one chunk per core thread. With 100 requests and 8 core threads the size
        // is 12, giving 9 chunks (eight of 12 and one of 4); with 5 requests it is 1, giving 5
        // chunks. The same size is reused for saving and for permissions.
        int batchSize = orgPairs.size() > threadPoolExecutor.getCorePoolSize() ? orgPairs.size() / threadPoolExecutor.getCorePoolSize() : 1;
        List<List<Pair<OrgModel.Request.Save, Integer>>> splitList = ListUtils.partition(orgPairs, batchSize);

        List<CompletableFuture<Set<String>>> futureList = new ArrayList<>();
        // Each chunk keeps the codes of requests for which no org with that tenant and code exists
        // yet, which are the orgs this import will create.
        splitList.forEach(
                item -> futureList.add(CompletableFuture.supplyAsync(() -> item.stream()
                        .map(Pair::getLeft)
                        .filter(org -> orgService.findByTenantIdAndOrgCode(org.getTenantId(), org.getOrgCode()).isEmpty())
                        .map(OrgModel.Request.Save::getOrgCode)
                        .collect(Collectors.toSet()),
                        threadPoolExecutor)));
        CompletableFuture<Void> future = CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]));
        // Failures in the check are only printed, so savingOrgCode may be incomplete, and the sort
        // below then treats the missing codes as existing orgs.
        Set<String> savingOrgCode = new HashSet<>();
        try {
            future.get();
            // allOf has already completed when this loop runs, so each item.get() returns at once.
            futureList.forEach(item ->
            {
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

        // 新建组织及其子组织排在前面保存
        orgPairs = orgPairs.stream().sorted(Comparator.comparing(pair -> {
            // The sort key adds 1 when the parent is being created and subtracts 1 when the org
            // itself is being created. A new org under an existing parent gets -1, a new child of
            // a new parent gets 0, and an existing org moved under a new parent gets +1. sorted is
            // stable, so equal keys keep sheet order, and nested new orgs rely on the sheet
            // listing parents first.
            OrgModel.Request.Save save = pair.getLeft();
            int comparing = 0;
            if (savingOrgCode.stream().anyMatch(code -> code.equals(save.getParentCode()))) {
                ++comparing;
            }
            if (savingOrgCode.stream().anyMatch(code -> code.equals(save.getOrgCode()))) {
                --comparing;
            }
            return comparing;
        })).collect(Collectors.toList());

        // Saving is skipped when every org row was rejected, but the permission saves below still
        // run with whatever entries were queued.
        if (!CollectionUtils.isEmpty(orgPairs)) {
            this.asyncSave(orgPairs, context, companyRows, batchSize);
        }
        //异步设置公司权限
        String terminalKey = "terminal_" + context.getFileDTO().getTenantId();
        // The tenant ID is read directly from the file DTO here, so unlike listener this step
        // needs a context that has one. The key combines the permission kind with that tenant ID,
        // and terminal permissions finish before device permissions start, because each call waits
        // for its chunks.
        this.asyncSaveCompanyAuth(tripleList, context.getFileDTO().getTenantId(), context, companyRows, batchSize, terminalKey);

        //公司设置设备权限导入的
        String deviceKey = "device_" + context.getFileDTO().getTenantId();
        this.asyncSaveCompanyAuth(deviceTripleList, context.getFileDTO().getTenantId(), context, companyRows, batchSize, deviceKey);

    }

    /**
     * 组织异步保存
     *
     * @param orgPairs
     * @param context
     * @param companyRows
     * @param batchSize
     */
    @SneakyThrows
    private void asyncSave(List<Pair<OrgModel.Request.Save, Integer>> orgPairs, Context context, Map<String, Integer> companyRows, int batchSize){
        // ListUtils.partition keeps element order and doBatch walks each partition in sequence, so
        // requests are persisted in exactly the sorted order.
        List<List<Pair<OrgModel.Request.Save, Integer>>> pairList =
                ListUtils.partition(orgPairs, batchSize);

        List<CompletableFuture<Void>> dtFutureList = new ArrayList<>();
        pairList.forEach(
                item -> {
                    // runAsync without an executor runs on the common ForkJoinPool, not on
                    // excelThreadPoolExecutor. Each batch starts only after the previous one has
                    // finished, so the sorted order is kept.
                    dtFutureList.add(dtFutureList.isEmpty()
                            ? CompletableFuture.runAsync(() -> doBatch(item, context, companyRows))
                            : dtFutureList.get(dtFutureList.size() - 1).thenRunAsync(() -> doBatch(item, context, companyRows)));
                });
        // If one batch completes exceptionally, every later batch in the chain is skipped, and
        // @SneakyThrows rethrows the ExecutionException unchecked.
        CompletableFuture
                .allOf(dtFutureList.toArray(new CompletableFuture[0])).get();
    }

    /**
     * @param orgPairs
     * @param context
     * @param companyRows
     */
    private void doBatch(List<Pair<OrgModel.Request.Save, Integer>> orgPairs, Context context, Map<String, Integer> companyRows) {
        // Batches run on pool threads, so the authorised user and trail info are copied from the
        // context into their holders before any row is saved.
        if (context.getAuthorizedUser() != null) {
            UserInfoHolder.put(context.getAuthorizedUser());
        }
        TrailInfo trailInfo = context.getTrailInfo();
        if (null != trailInfo) {
            TrailInfoHolder.put(trailInfo);
        }
        try{
            for (Pair<OrgModel.Request.Save, Integer> savingPair : orgPairs) {
                OrgModel.Request.Save save = savingPair.getLeft();
                Integer rowIndex = savingPair.getRight();
                final PersistenceOrgContext orgContext = PersistenceOrgContext.of().tenantId(save.getTenantId())
                        .orgRequest(save).isOverwrite(Boolean.TRUE).build();
                try{
                    saveOrgService.persistenceOrg(orgContext);
                }catch (Exception e){
                    log.warn("save data error rowIndex{}, message:{},cause:{}",rowIndex, e.getMessage(), e.getCause());
                    // A RollbackException is recorded on the org row as an unknown error, any
                    // other exception with its message. Either way the company row is marked
                    // failed and the loop moves on to the next row.
                    if(e instanceof RollbackException){
                        String message = "未知错误";
                        setCompanyErrorMessage(save, companyRows,context);
                        context.messageRow("组织", rowIndex, message);
                        continue;
                    }
                    context.messageRow("组织", rowIndex, e.getMessage());
                    setCompanyErrorMessage(save, companyRows,context);
                }
            }
        }finally {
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
     * 组织保存失败时，将对应公司行标记为失败
     * @param save
     * @param params
     * @param context
     */
    private void setCompanyErrorMessage(OrgModel.Request.Save save, Map<String, Integer> params, Context context){

        // Only a company from the company sheet has an entry in companyRows. For a company found
        // only in the database, or an org without a company or tax number, nothing is marked.
        CompanyModel.Request.Save company = save.getCompany();

        if(company == null){
            return;
        }
        String taxNum = company.getTaxNum();

        if(StringUtils.isBlank(taxNum)){
            return;
        }

        if(!params.containsKey(taxNum)){
            return;
        }

        Integer rowIndex = params.get(taxNum);

        context.messageRow("公司", rowIndex, "失败");

    }

    /**
     * 异步保存公司权限
     *
     * @param list
     * @param tenantId
     * @param context
     * @param companyRows
     * @param batchSize
     */
    private void asyncSaveCompanyAuth(List<Triple<String, Integer, Integer>> list, Long tenantId, Context context, Map<String, Integer> companyRows, int batchSize, String key) {
        // batchSize comes from the org request count, not from this list; an empty list gives no
        // partitions, and allOf then completes at once.
        List<CompletableFuture<Void>> completableFutureList = new ArrayList<>();
        List<List<Triple<String, Integer, Integer>>> partitionList = ListUtils.partition(list, batchSize);

        // runAsync without an executor puts these chunks on the common ForkJoinPool, where they
        // run in parallel with no order between them.
        partitionList.forEach(item -> completableFutureList.add(CompletableFuture.runAsync(() -> batchSaveCompanyAuth(item, tenantId, context, companyRows, key))));
        try {
            // Per-entry failures are caught in batchSaveCompanyAuth, so this catch sees only an
            // interrupted wait or an exception escaping that method, and turns it into an
            // IllegalArgumentException that names the key.
            CompletableFuture.allOf(completableFutureList.toArray(new CompletableFuture[0])).get();
        }catch (InterruptedException | ExecutionException e){
            log.error("error to async batch save company auth {}", e.getMessage());
            throw new IllegalArgumentException("保存鉴权失败，key:" + key);
        }
    }

    /**
     * 批量保存权限
     *
     * @param dataList
     * @param tenantId
     * @param context
     * @param companyRows
     */
    private void batchSaveCompanyAuth(List<Triple<String, Integer, Integer>> dataList, Long tenantId, Context context, Map<String, Integer> companyRows, String key) {
        dataList.forEach(item ->
        {
            try {
                // The arguments are the tax number, tenant ID, permission value and key; the org
                // row index is used only for reporting.
                companyExtensionService.setCompanyAuthByTaxNum(item.getLeft(), tenantId, item.getRight(),key);
            } catch (Exception e) {
                log.error("save auth error,rowIndex={} taxNum={},message={}", item.getMiddle(), item.getLeft(), e.getMessage());
                // A failure marks the org row with the exception message and, when the company
                // came from the company sheet, marks that company row too.
                context.messageRow("组织", item.getMiddle(), e.getMessage());
                Integer companyIndex = companyRows.get(item.getLeft());
                if (companyIndex != null) {
                    context.messageRow("公司", companyIndex, "鉴权导入失败");
                }
            }
        });
    }

}
