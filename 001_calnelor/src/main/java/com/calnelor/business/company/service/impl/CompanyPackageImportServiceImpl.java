/*
 * Binds or unbinds service packages to companies from rows read out of an Excel workbook.
 * importExcel registers one listener per sheet, each with its own MessageRow, and the callback
 * sends parsed rows to saveCompanyPackageData. For each row, that method turns the comma-separated
 * package codes into a set. For BIND it looks up existing company–package relations, skips the row
 * if all codes are already bound, and otherwise binds only the missing ones. For UNBIND it removes
 * each matching relation by id. Per-row results gather in the MessageRow, which is stored on the
 * Context.
 */
package com.calnelor.business.company.service.impl;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyPackageDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.enums.ActionTypeEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import org.apache.commons.lang3.StringUtils;

/**
 * 公司套餐管理：录入模板
 */
@Service
public class CompanyPackageImportServiceImpl implements ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(CompanyPackageImportServiceImpl.class);

    protected final TenantService tenantService;

    private final CompanyServicePackageService companyServicePackageService;

    private final CompanyServiceRelDao companyServiceRelDao;

    public CompanyPackageImportServiceImpl(
            TenantService tenantService, CompanyServicePackageService companyServicePackageService,
            CompanyServiceRelDao companyServiceRelDao) {

        this.tenantService = tenantService;
        this.companyServicePackageService = companyServicePackageService;
        this.companyServiceRelDao = companyServiceRelDao;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {

        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();

        for (final ExcelSheet sheet : sheets) {

            final MessageRow messageRows = new MessageRow(sheet.getSheetName());

            final AnalysisEventListener<CompanyPackageDTO> excelDataListener = SimpleDataReadListener
                    .listener(context, rows -> saveCompanyPackageData(messageRows, context, rows));

            // The parsed DTO rows arrive at saveCompanyPackageData through the listener callback
            // instead of a return value.
            context.getSimpleExcelReader().read(CompanyPackageDTO.class, excelDataListener);
        }

        return context;
    }

    private void saveCompanyPackageData(MessageRow messageRows, Context context, List<CompanyPackageDTO> list) {

        // The label lets the inner bind loop abandon the whole row, not just the current package
        // code, when a bind is rejected.
        rows:
        for (final CompanyPackageDTO e : list) {

            try {
                if (!e.getValidatedStatus()) {
                    messageRows.fail(e.getRowIndex(), e.getValidatedMessage());
                    continue;
                }

                // Blank entries are dropped and duplicates collapse in the set. For example, "P1,
                // ,P2,P1" splits into "P1", " ", "P2", "P1" and becomes {P1, P2}. Entries are not
                // trimmed, so " P2" and "P2" stay distinct.
                final Set<String> packageCodes = Arrays.stream(StringUtils.split(e.getPackageCode(), ","))
                        .filter(code -> StringUtils.isNoneBlank(code))
                        .collect(Collectors.toSet());

                if (CollectionUtils.isEmpty(packageCodes)) {
                    messageRows.fail(e.getRowIndex(), "产品服务代码为空");
                    continue;
                }

                if (ActionTypeEnum.BIND.getActionCode().equals(e.getAction())) {

                    // Only the id and servicePackageCode attributes are requested, the two fields
                    // used in the checks below.
                    final List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder()
                                    .tenantCode(e.getTenantCode())
                                    .taxNum(e.getTaxNum())
                                    .packageCodes(packageCodes)
                                    .attributes(Stream.of("id", "servicePackageCode").collect(Collectors.toSet()))
                                    .build(),
                            Sort.unsorted());

                    final Set<String> existPackageCodes = companyServiceRels.stream()
                            .map(CompanyServiceRel::getServicePackageCode).filter(StringUtils::isNotBlank)
                            .collect(Collectors.toSet());

                    Set<String> duplicatePackageCodes = null;
                    if (CollectionUtils.isNotEmpty(existPackageCodes)) {

                        // Here the row fails when every requested code is already bound. For
                        // example, requesting {P1, P2} when both already exist produces the
                        // "already exists, skipped" message.
                        if (existPackageCodes.size() == packageCodes.size() && CollectionUtils.isEqualCollection(existPackageCodes, packageCodes)) {

                            if (log.isDebugEnabled()) {
                                log.debug("existPackageCodes = {}, packageCodes = {}",
                                        String.join(",", existPackageCodes), String.join(",", packageCodes));
                            }

                            messageRows.fail(e.getRowIndex(), "记录(" + String.join(",", packageCodes) + ")已存在，跳过不处理");
                            continue;
                        }

                        // 处理部分绑定的情况
                        duplicatePackageCodes = companyServiceRels.stream().map(CompanyServiceRel::getServicePackageCode)
                                .filter(packageCodes::contains)
                                .collect(Collectors.toSet());
                    }

                    if (log.isDebugEnabled()) {
                        if (duplicatePackageCodes == null) {
                            log.debug("duplicatePackageCodes = null");
                        } else {
                            log.debug("duplicatePackageCodes = {}", String.join(",", duplicatePackageCodes));
                        }
                    }

                    // If nothing was found, duplicatePackageCodes stays null and every requested
                    // code is bound.
                    for (final String packageCode : packageCodes) {
                        if (duplicatePackageCodes != null && duplicatePackageCodes.contains(packageCode)) {
                            continue;
                        }

                        log.debug("packageCode = {}", packageCode);

                        try {
                            companyServicePackageService.bindCompanyAndPackage(e.getTenantCode(),
                                    e.getTaxNum(), packageCode,
                                    1, false);
                        } catch (final IllegalArgumentException iae) {
                            messageRows.fail(e.getRowIndex(), iae.getMessage());
                            // A rejected bind fails the row and moves on to the next one. Codes
                            // bound earlier in this loop are not undone here.
                            continue rows;
                        }
                    }

                } else if (ActionTypeEnum.UNBIND.getActionCode().equals(e.getAction())) {
                    // Unbinding looks up relations by tenant code, tax number and the requested
                    // codes; finding none fails the row.
                    final List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findByTenantCodeAndTaxNumAndPackageCodes(e.getTenantCode(), e.getTaxNum(),
                            packageCodes);
                    if (!CollectionUtils.isNotEmpty(companyServiceRels)) {
                        messageRows.fail(e.getRowIndex(), "非法的租户代码或者社会信用代码或者产品服务包代码");
                        continue;
                    }

                    boolean unbindFailed = false;
                    // A failed unbind does not stop the remaining ones, so one row can gather
                    // several fail messages before it is skipped.
                    for (final CompanyServiceRel companyServiceRel : companyServiceRels) {
                        try {
                            companyServicePackageService.unbindCompanyPackages(companyServiceRel.getId());
                        } catch (final IllegalArgumentException iae) {
                            messageRows.fail(e.getRowIndex(), iae.getMessage());
                            unbindFailed = true;
                        }
                    }
                    if (unbindFailed) {
                        continue;
                    }

                } else {
                    // Any action other than BIND or UNBIND fails the row.
                    messageRows.fail(e.getRowIndex(), "操作方式非法");
                    continue;
                }

                // Success is reached only after every needed bind or every unbind has finished
                // without an IllegalArgumentException.
                messageRows.success(e.getRowIndex());

            } catch (Exception ex) {
                // Other exceptions thrown while handling a row, such as from the DAO lookups, fail
                // only that row, using the exception's message.
                messageRows.fail(e.getRowIndex(), ex.getMessage());
            }
        }

        // The sheet's MessageRow is registered on the context, even when the batch held no rows.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }
}
