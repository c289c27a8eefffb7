/*
 * Exports organization records to Excel sheets. write reads the query from the context, pages
 * through matching OrgStruct rows by orgId descending, and for each batch loads every org's bound
 * company numbers in parallel on the import/export pool. It then routes each org to each requested
 * sheet. Company-type orgs go to sheet 1 as company rows, and non-group orgs go to sheet 2 as map
 * rows with parent code, joined company numbers and auth switch. The query's total count is
 * recorded as SUCCESS_SIZE at the end.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.company.service.CompanyExtensionService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.business.tenant.excel.CompanyExportData;
import com.calnelor.business.tenant.excel.OrgExportExcel;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

	private static final String COMPANYNOS_DELIMITER = "/";
	private final OrgStructDao orgStructDao;
	private final OrgCompanyNoDao orgCompanynoDao;
	private final CompanyExtensionService companyExtensionService;

	public OrgExcelExportService(OrgStructDao orgStructDao, OrgCompanyNoDao orgCompanynoDao, CompanyExtensionService companyExtensionService) {
		this.orgStructDao = orgStructDao;
		this.orgCompanynoDao = orgCompanynoDao;
		this.companyExtensionService = companyExtensionService;
	}

	@Override
	public BusinessType getBusinessType() {
		return ExcelConfigBusinessType.ORG_IMPORT;
	}

	@Override
	public void write(Context context) {
		OrgModel.Request.Query query = context.getParam("P_QUERY", OrgModel.Request.Query.class);
		SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();

		List<String> sheetNames = query.getSheets();
		int maxPageSize = context.getMaxPageSize();
		logger.info("maxPageSize:{}", maxPageSize);

		Page<OrgStruct> page;
		// Pages start at 0 with a fixed batch size; sorting by orgId descending keeps page
		// boundaries stable between batches.
		Pageable pageable = PageRequest.of(0, OrgExportExcel.EXPORT_BATCH_SIZE, Sort.by(Sort.Direction.DESC, "orgId"));
		do {
			page = excelPage(query, pageable);
			List<OrgStruct> orgStructList = page.getContent();

			//填充额外的公司编码/公司名称/税号信息
			List<OrgStruct> resultList = fillOrg(orgStructList);

			// Each org is offered to every requested sheet; writeSheet decides per sheet whether
			// the org produces a row.
			resultList.forEach(org -> sheetNames.forEach(sheetName -> writeSheet(simpleExcelWriter, sheetName, org)));

		} while (page.hasNext() && ((pageable = pageable.next()) != null) && page.getNumber() < maxPageSize);

		// This is the total match count of the query, not the number of rows written, since
		// writeSheet skips some orgs.
		simpleExcelWriter.param("SUCCESS_SIZE", page.getTotalElements());
	}

	private Page<OrgStruct> excelPage(OrgModel.Request.Query query, Pageable pageable) {
		Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
		// The named entity graph loads the org's associations with the page, so later getters such
		// as getCompany can read them.
		Page<OrgStruct> page = orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
		return page;
	}

	private List<OrgStruct> fillOrg(List<OrgStruct> orgStructList) {
		// The list is split so that each pool thread gets roughly one slice. For example, with a
		// core pool size of 4, 10 orgs give slices of 10/4 = 2, so there are 5 slices. With 4 or
		// fewer orgs each slice holds one org. An empty list gives no slices, so allOf completes
		// at once.
		int partitionSize = orgStructList.size() > ImportExportThreadPool.CORE_POOL_SIZE ? orgStructList.size() / ImportExportThreadPool.CORE_POOL_SIZE : 1;
		List<CompletableFuture<Void>> futureList = new ArrayList<>();
		List<List<OrgStruct>> partitionList = ListUtils.partition(orgStructList, partitionSize);
		partitionList.forEach(list -> futureList.add(CompletableFuture.runAsync(() -> batchSetExtend(list), ImportExportThreadPool.get())));
		try {
			// This blocks until every slice has been filled. The orgs are mutated in place, so
			// rebuilding from the partitions keeps the page order.
			CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();
			List<OrgStruct> resultList = new ArrayList<>();
			partitionList.forEach(resultList::addAll);
			return resultList;
		} catch (InterruptedException | ExecutionException e) {
			logger.error("error to async fill org extend:{}", e.getMessage());
			// Failures from any worker surface here and are rethrown as IllegalArgumentException
			// carrying only the message.
			throw new IllegalArgumentException(e.getMessage());
		} catch (UnsupportedOperationException unsupportedOperationException) {
			logger.error("error to handle query result:{}", unsupportedOperationException.getMessage());
			throw new IllegalArgumentException(unsupportedOperationException.getMessage());
		}
	}

	private void batchSetExtend(List<OrgStruct> list) {
		list.forEach(org -> {
			// Orgs that are null or have no positive id are left without company numbers.
			if (org != null && org.getOrgId() != null && org.getOrgId() > 0) {
				//公司绑定信息（使用orgCompanyNo表查询）
				OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
				query.setOrgId(org.getOrgId());
				// This runs one query per org against the org-to-company-number table.
				List<OrgCompanyNo> orgCompanyRels = orgCompanynoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(query));
				// Blank numbers are dropped and duplicates collapse in the set.
				Set<String> companyNos = orgCompanyRels.stream()
						.map(OrgCompanyNo::getCompanyNo)
						.filter(StringUtils::isNoneBlank)
						.collect(Collectors.toSet());
				org.setCompanyNos(companyNos);
				if (OrgType.COMPANY.value() == org.getOrgType()) {
					org.setCompanyCode(org.getCompanyCode());
					org.setCompanyName(org.getCompanyName());
					org.setTaxNum(org.getTaxNum());
				}
			}
		});
	}

	private void writeSheet(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct org) {
		switch (sheetName) {
			case OrgExportExcel.SHEET_NAME_1:
				if (OrgType.COMPANY.value() == org.getOrgType()) {
					logger.info("writeSheet1");
					writeSheet1(simpleExcelWriter, sheetName, org);
				}
				break;
			case OrgExportExcel.SHEET_NAME_2:
				// A null org type never reaches sheet 2, and group-type orgs are excluded from it.
				if (org.getOrgType() != null && OrgType.GROUP.value() != org.getOrgType()) {
					writeSheet2(simpleExcelWriter, sheetName, org);
				}
				break;
			// Sheet names other than the two known ones are ignored.
			default:
				break;
		}
	}

	private void writeSheet1(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct org) {
		// Companies without a tax number produce no row on sheet 1.
		if(org.getCompany() == null || org.getCompany().getTaxNum() == null ) {
			logger.info("org.company = null, return");
			return;
		}
		CompanyExportData row = new CompanyExportData();
		// Properties are copied by matching names from the company entity into the export row.
		BeanUtils.copyProperties(org.getCompany(), row);
		simpleExcelWriter.fill(sheetName, Stream.of(row).collect(Collectors.toList()));
	}

	private void writeSheet2(SimpleExcelWriter simpleExcelWriter, String sheetName, OrgStruct org) {
		Map<String, Object> row = new HashMap<>(30);
		// companyNos is excluded here so that the raw set is not written; it is replaced below by
		// a joined string.
		BeanUtils.copyProperties(org, row, Stream.of("companyNos").toArray(String[]::new));
		if (org.getParentId() != null && org.getParentId() > 0L) {
			Specification<OrgStruct> specification = (root, criteriaQuery, builder) -> {
				List<Predicate> predicates = new ArrayList<>();
				// This looks up the parent by its orgId, one query per exported row.
				predicates.add(builder.equal(root.get("orgId"), org.getParentId()));
				criteriaQuery.where(predicates.toArray(new Predicate[0]));
				return criteriaQuery.getRestriction();
			};
			Optional<OrgStruct> parentOptional = orgStructDao.findOne(specification);
			// If the parent no longer exists, the row simply has no parentCode.
			parentOptional.ifPresent(parentOrg -> row.put("parentCode", parentOrg.getOrgCode()));
		}
		if (org.getOrgType() != null) {
			row.put("orgType", org.getOrgType());
		}
		if (!CollectionUtils.isEmpty(org.getCompanyNos())) {
			// 绑定的所有公司编号，按“/”分隔
			String companyNos = String.join(COMPANYNOS_DELIMITER, org.getCompanyNos());
			row.put("companyNos", companyNos);
		}
		if (OrgType.COMPANY.value() == org.getOrgType()) {
			// A company org that has no companyId gets authSwitch 0 instead of a lookup.
			if (org.getCompanyId() != null) {
				int authSwitch = companyExtensionService.getCompanyTerminalSwitch(org.getTenantId(), org.getCompanyId());
				row.put("authSwitch", authSwitch);
			} else {
				row.put("authSwitch", 0);
			}
		}
		simpleExcelWriter.fill(sheetName, Stream.of(row).collect(Collectors.toList()));
	}
}
