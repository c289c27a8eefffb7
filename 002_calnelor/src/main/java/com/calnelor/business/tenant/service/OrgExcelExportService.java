/*
 * Exports organizations matching a query to Excel: company-type orgs go to the SHEET_NAME_1 sheet,
 * and orgs with a non-null type other than GROUP go to the SHEET_NAME_2 sheet. write reads pages
 * of IMPORT_BATCH_SIZE, newest createTime first. For each page, fillOrg splits the rows across the
 * thread pool, where batchSetExtend sets company numbers, type names and company fields on each
 * OrgStruct in place. Only after every slice finishes does writeSheet route each org to the
 * requested sheets. writeSheet1 and writeSheet2 build one display row per org, turning enum codes
 * into text and looking up parent and auth data per row.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.company.service.CompanyExtensionService;
import com.calnelor.business.enums.BaseEnum;
import com.calnelor.business.enums.BusinessValidityEnum;
import com.calnelor.business.enums.IdCardValidityEnum;
import com.calnelor.business.enums.OrgStatusEnum;
import com.calnelor.business.enums.PlatManagerEnum;
import com.calnelor.business.enums.TaxpayerQualificationTypeEnum;
import com.calnelor.business.enums.TerminalAndDeviceAuthEnum;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.business.tenant.excel.CompanyExportData;
import com.calnelor.business.tenant.excel.OrgExportData;
import com.calnelor.business.tenant.excel.OrgImportExcel;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgTypeDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgStruct_;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OrgExcelExportService implements ExcelWriteService {

    private static final Logger logger = LoggerFactory.getLogger(OrgExcelExportService.class);

    /**
     * Separator used when writeSheet2 joins an org's company numbers into one cell.
     */
    private static final String COMPANYNOS_DELIMITER = "/";

    private final OrgStructDao orgStructDao;
    private final OrgCompanyNoDao orgCompanynoDao;
    private final CompanyExtensionService companyExtensionService;
    private final OrgTypeDao orgTypeDao;

    /**
     * Runs the batchSetExtend tasks; its core pool size also decides how fillOrg splits each page.
     */
    private final ThreadPoolExecutor threadPoolExecutor;

    public OrgExcelExportService(OrgStructDao orgStructDao, OrgCompanyNoDao orgCompanynoDao, CompanyExtensionService companyExtensionService,
                                 OrgTypeDao orgTypeDao, @Qualifier("excelThreadPoolExecutor") ThreadPoolExecutor threadPoolExecutor) {
        this.orgStructDao = orgStructDao;
        this.orgCompanynoDao = orgCompanynoDao;
        this.companyExtensionService = companyExtensionService;
        this.orgTypeDao = orgTypeDao;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_IMPORT;
    }

    @Override
    public void write(Context context) {

        // The query both filters the orgs and, through getSheets, names the sheets to fill. Each
        // org is offered to every listed sheet.
        OrgModel.Request.Query query = context.getParam("P_QUERY", OrgModel.Request.Query.class);
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        List<String> sheetNames = query.getSheets();
        int maxPageSize = context.getMaxPageSize();
        logger.info("maxPageSize:{}", maxPageSize);
        Pageable pageable = PageRequest.of(0, OrgImportExcel.IMPORT_BATCH_SIZE, Sort.by(Sort.Direction.DESC, OrgImportExcel.SORT_FIELD));
        Page<OrgStruct> page;
        // The loop stops when there is no next page or when the zero-based index of the page just
        // written reaches maxPageSize. The assignment inside the condition moves pageable forward
        // as a side effect. With maxPageSize 2, pages 0, 1 and 2 are written, up to 3000 rows,
        // before the check 2 < 2 ends the loop.
        do {
            page = excelPage(query, pageable);
            List<OrgStruct> orgStructList = page.getContent();
            List<OrgStruct> resultList = fillOrg(orgStructList);
            //写sheets
            resultList
                    .forEach(org -> sheetNames.forEach(sheetName -> writeSheet(simpleExcelWriter, sheetName, org)));
        } while (page.hasNext()
                && (pageable = pageable.next()) != null
                && page.getNumber() < maxPageSize);
        // getTotalElements counts every row the query matches, including rows past the page cap
        // and rows that writeSheet skipped on every sheet.
        simpleExcelWriter.param("SUCCESS_SIZE", page.getTotalElements());
    }

    private Page<OrgStruct> excelPage(OrgModel.Request.Query query, Pageable pageable) {
        Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
        Page<OrgStruct> page = orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
        return page;
    }

    /**
     * 填充Org的扩展字段
     */
    private List<OrgStruct> fillOrg(List<OrgStruct> orgStructList) {

        //每个分组的数量，默认1
        int partitionSize = orgStructList.size() > threadPoolExecutor.getCorePoolSize()?(orgStructList.size() / threadPoolExecutor.getCorePoolSize()):1;
        // partitionSize gives about one slice per core thread. 1000 orgs with 8 core threads gives
        // 125 per slice and 8 slices, while 1003 orgs gives a ninth slice of 3. A page of 5 rows
        // runs as 5 single-row tasks. An empty page yields no tasks and returns an empty list.
        List<CompletableFuture<Void>> futureList = new ArrayList<>();
        // ListUtils.partition returns consecutive sublists of the page, so the tasks update
        // disjoint OrgStruct objects in place and need no locking.
        List<List<OrgStruct>> partitionList = ListUtils.partition(orgStructList, partitionSize);
        partitionList.forEach(list ->
                futureList.add(CompletableFuture.runAsync(() -> batchSetExtend(list), threadPoolExecutor))
        );

        try {
            // Blocks until every slice is done. Joining the slices afterwards keeps the page's
            // original order, now holding the filled objects.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();
            List<OrgStruct> resultList = new ArrayList<>();
            partitionList.forEach(resultList::addAll);
            return resultList;
        } catch (InterruptedException | ExecutionException e) {
            // An exception thrown in any task arrives here wrapped in ExecutionException. It is
            // logged and rethrown as IllegalArgumentException carrying only the message, which
            // propagates out of write.
            logger.error("error to async fill org extend:{}", e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }catch (UnsupportedOperationException unsupportedOperationException){
            logger.error("error to handle query result:{}", unsupportedOperationException.getMessage());
            throw new IllegalArgumentException(unsupportedOperationException.getMessage());
        }

    }

    /**
     * The map is local to one slice, so each task caches type names on its own and no HashMap is
     * shared across threads.
     */
    private void batchSetExtend(List<OrgStruct> list){
        // 组织类型名称 by org type value, read once per type in the slice
        Map<String, String> orgTypeNames = new HashMap<>();
        list.forEach(org -> {
            // Null entries and orgs without a positive id are left untouched, so their extension
            // fields stay as loaded.
            if (org != null && org.getOrgId() != null && org.getOrgId() > 0) {
                OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
                query.setOrgId(org.getOrgId());
                //企业税号/名称
                List<OrgCompanyNo> orgCompanyRels = orgCompanynoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(query));
                Set<String> companyNos = orgCompanyRels.stream().map(OrgCompanyNo::getCompanyNo).filter(StringUtils::isNoneBlank).collect(Collectors.toSet());
                org.setCompanyNos(companyNos);
                // 组织类型名称: the org type value is the id of its type
                if (StringUtils.isNumeric(org.getOrgType())) {
                    org.setOrgTypeName(orgTypeNames.computeIfAbsent(org.getOrgType(),
                            orgType -> orgTypeDao.findById(Integer.valueOf(orgType)).map(type -> type.getName()).orElse(null)));
                }

                // For a company-type org with a company attached, the code, name and tax number
                // come from the company, replacing the org's own tax number.
                if (OrgType.COMPANY.getValueStr().equals(org.getOrgType()) && org.getCompany() != null) {
                    org.setCompanyCode(org.getCompany().getCompanyCode());
                    org.setCompanyName(org.getCompany().getCompanyName());
                    org.setTaxNum(org.getCompany().getTaxNum());
                }
            }
        });
    }

    private void writeSheet(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct orgStruct) {
        // A company-type org with a type other than GROUP lands on both sheets. Unknown sheet
        // names are ignored.
        switch (sheetName) {
            case OrgImportExcel.SHEET_NAME_1:
                if (OrgType.COMPANY.getValueStr().equals(orgStruct.getOrgType())) {
                    logger.info("writeSheet1");
                    writeSheet1(simpleExcelWriter, sheetName, orgStruct);
                }
                break;
            case OrgImportExcel.SHEET_NAME_2:
                if (orgStruct.getOrgType() != null && !OrgType.GROUP.getValueStr().equals(orgStruct.getOrgType())) {
                    writeSheet2(simpleExcelWriter, sheetName, orgStruct);
                }
                break;
            default:
                break;
        }
    }

    private void writeSheet1(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct orgStruct) {
        Company company = orgStruct.getCompany();
        // A company org without a company or a tax number is skipped, so the company sheet can
        // hold fewer rows than there are company orgs.
        if (company == null || company.getTaxNum() == null) {
            logger.info("org.company = null, return");
            return;
        }
        CompanyExportData row = new CompanyExportData();
        // After the plain copy, each coded field that is set is replaced by the text BaseEnum.get
        // returns from its enum. A null code keeps the copied value.
        BeanUtils.copyProperties(company, row);
        if (null != company.getTaxpayerQualificationType()) {
            row.setTaxpayerQualificationType(BaseEnum.get(TaxpayerQualificationTypeEnum.class, company.getTaxpayerQualificationType()));
        }
        if (null != company.getBusinessTimeLong()) {
            row.setBusinessTimeLong(BaseEnum.get(BusinessValidityEnum.class, company.getBusinessTimeLong()));
        }
        if (null != company.getManagerIdCardTimeLong()) {
            row.setManagerIdCardTimeLong(BaseEnum.get(IdCardValidityEnum.class, company.getManagerIdCardTimeLong()));
        }
        if (null != company.getProxyManagerIdCardTimeLong()) {
            row.setProxyManagerIdCardTimeLong(BaseEnum.get(IdCardValidityEnum.class, company.getProxyManagerIdCardTimeLong()));
        }
        if (null != company.getPlatManagerStatus()) {
            row.setPlatManagerStatus(BaseEnum.get(PlatManagerEnum.class, company.getPlatManagerStatus()));
        }
        simpleExcelWriter.fill(sheetName, Stream.of(row).collect(Collectors.toList()));
    }

    private void writeSheet2(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct orgStruct) {

        OrgExportData data = new OrgExportData();
        // companyNos is left out of the copy because the entity holds a collection, while the
        // export column is a single string joined below.
        BeanUtils.copyProperties(orgStruct, data, Stream.of("companyNos").toArray(String[]::new));
        // Parent code and name come from a separate lookup by orgId for each row with a positive
        // parentId. If no parent is found, they keep whatever the copy put there.
        if (orgStruct.getParentId() != null && orgStruct.getParentId() > 0) {
            Specification<OrgStruct> specification = (Specification & Serializable) (root, criteriaQuery, builder) -> {
                List<Predicate> predicates = new ArrayList<>();
                predicates.add(builder.equal(root.get(OrgStruct_.orgId), orgStruct.getParentId()));
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
                return criteriaQuery.getRestriction();
            };
            Optional<OrgStruct> parentOptional = orgStructDao.findOne(specification);
            if (parentOptional.isPresent()) {
                data.setParentCode(parentOptional.get().getOrgCode());
                data.setParentName(parentOptional.get().getOrgName());
            }
        }
        if (orgStruct.getOrgType() != null) {
            // The type column shows orgTypeName instead of the raw type value. It is null when no
            // name was resolved.
            data.setOrgType(orgStruct.getOrgTypeName());
        }
        if (!CollectionUtils.isEmpty(orgStruct.getCompanyNos())) {
            // For example, company numbers A1 and B2 become "A1/B2", in the set's iteration order.
            String companyNos = String.join(COMPANYNOS_DELIMITER, orgStruct.getCompanyNos());
            data.setCompanyNos(companyNos);
        }
        if (orgStruct.getStatus() != null) {
            data.setStatus(BaseEnum.get(OrgStatusEnum.class, orgStruct.getStatus()));
        }
        //只有公司组织设置鉴权开关项，无公司ID时默认关闭
        if (OrgType.COMPANY.equalsType(orgStruct.getOrgType())) {
            if (orgStruct.getCompanyId() != null) {
                //公司组织的鉴权信息取自公司详情
                CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo authInfo = companyExtensionService
                        .getCompanyDeviceAndTerminalSwitchInfo(orgStruct.getTenantId(), orgStruct.getCompanyId());
                data.setAuthSwitch(BaseEnum.get(TerminalAndDeviceAuthEnum.class, authInfo.getTerminalAuthInfo()));
                data.setDeviceAuthSwitch(BaseEnum.get(TerminalAndDeviceAuthEnum.class, authInfo.getDeviceAuthInfo()));
            } else {
                data.setAuthSwitch(TerminalAndDeviceAuthEnum.CLOSE.getTypeDesc());
                data.setDeviceAuthSwitch(TerminalAndDeviceAuthEnum.CLOSE.getTypeDesc());
            }
        }
        simpleExcelWriter.fill(sheetName,
                Collections.singletonList(data));
    }

}
