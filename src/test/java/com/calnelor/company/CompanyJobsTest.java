/*
 * Integration tests run the company features end to end through MockMvc and check each result both
 * in the API answers and directly through the DAOs. Each test makes its own tenants and companies
 * with fresh tax numbers, so tests have only the database in common. Asynchronous work is checked
 * by polling with await until a value appears or about 30 seconds pass. This covers Excel import
 * and export jobs, bus messages, the taxpayer sync and the tenant switch setup. Private helpers do
 * the repeated work: sending a signed-in JSON request as a tenant, creating a company and
 * returning its id, reading a company's tenants, making an org with a pending application,
 * building a one-sheet workbook and downloading a stored file.
 */
package com.calnelor.company;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSON;
import com.calnelor.business.company.dto.CompanyTaxwareDto;
import com.calnelor.business.company.dto.LimitInfo;
import com.calnelor.business.messagebus.bus.TaxPayerSyncService;
import com.calnelor.business.pub.service.PubsubService;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.CompanyTenantRelOperationDao;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.entity.Tenant;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The company jobs through the program's routes: companies, applications, history, tenant
 * relations, service packages, Excel import/export, moving and the taxpayer sync.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CompanyJobsTest {

    @Autowired
    private MockMvc mvc;
    /**
     * Supplies the properties used to sign requests in, to reach the message bus and to name the
     * taxpayer topic.
     */
    @Autowired
    private Environment environment;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private CompanyDao companyDao;
    @Autowired
    private TenantCompanyRelDao tenantCompanyRelDao;
    @Autowired
    private CompanyTenantRelDao companyTenantRelDao;
    /**
     * Read only by the unrelate test, to find the operation recorded when a company-tenant
     * relation is removed.
     */
    @Autowired
    private CompanyTenantRelOperationDao operationDao;
    @Autowired
    private CompanyApplyDao companyApplyDao;
    @Autowired
    private OrgStructDao orgStructDao;
    @Autowired
    private ServicePackageDao servicePackageDao;
    @Autowired
    private ExcelFileStoreDao excelFileStoreDao;
    /**
     * Publishes messages straight to the bus, both for the tag test and to feed the taxpayer sync.
     */
    @Autowired
    private PubsubService pubsubService;
    /**
     * Wrapped in ObjectProvider so the context still starts when the sync service bean is absent.
     * The taxpayer test then fails with a message naming the property that enables it.
     */
    @Autowired
    private ObjectProvider<TaxPayerSyncService> taxPayerSyncService;

    /**
     * Signs the request in for the tenant's id and sets a JSON content type. Every JSON API call
     * in this class goes through it, while multipart uploads and file downloads call
     * CompanyTestSupport.signedIn directly.
     */
    private MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, Tenant tenant) {
        return CompanyTestSupport.signedIn(request, environment, tenant.getTenantId()).contentType(MediaType.APPLICATION_JSON);
    }

    /**
     * Posts to the tenant route a company built by companyJson, named company-{taxNum} with
     * extension value v1. It requires code "1" and a positive companyId. Later assertions in
     * several tests depend on that name and extension.
     */
    private long createCompany(Tenant tenant, String taxNum) throws Exception {
        JsonNode created = CompanyTestSupport.json(mvc.perform(as(post("/api/" + tenant.getTenantId() + "/companies"), tenant)
                        .content(CompanyTestSupport.companyJson(taxNum, "company-" + taxNum, "v1")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1")).andReturn());
        long companyId = created.at("/result/companyId").asLong();
        assertThat(companyId).isPositive();
        return companyId;
    }

    /**
     * Reads the tenant-company relation rows straight from the DAO and keeps only their tenant
     * ids. Assertions therefore see what is stored, not what an API view reports.
     */
    private List<Long> tenantsOf(long companyId) {
        return tenantCompanyRelDao.findByCompanyId(companyId).stream().map(TenantCompanyRel::getTenantId).collect(Collectors.toList());
    }

    /**
     * Calls the supplier up to 60 times, sleeping 500 ms after each null result, for about 30
     * seconds in all. It returns the first non-null value, or null once every try has failed. A
     * supplier signals "not yet" by returning null, and the caller's assertion then reports a
     * timeout as a null value.
     */
    private static <T> T await(Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(500);
        }
        return null;
    }

    @Test
    void companiesAreCreatedReadUpdatedPagedAndDisabled() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("91");
        long companyId = createCompany(tenant, taxNum);
        // Creating through the tenant route links the company to that tenant only, so the list of
        // its tenants holds exactly one id.
        assertThat(tenantsOf(companyId)).containsExactly(tenant.getTenantId());

        // withExtendParams=extensions adds the extension list to the read. Its first value is the
        // v1 from creation, and status 1 is the state a new company starts in.
        mvc.perform(as(get("/api/global/companies/" + companyId).param("withExtendParams", "extensions"), tenant))
                .andExpect(jsonPath("$.result.taxNum").value(taxNum))
                .andExpect(jsonPath("$.result.status").value(1))
                .andExpect(jsonPath("$.result.extensions[0].extensionValue").value("v1"));
        // The global update replaces both the name and the extension value. The tenant-scoped
        // update that follows sends only companyName, and the answer still carries the unchanged
        // taxNum.
        mvc.perform(as(put("/api/global/companies/" + companyId), tenant)
                        .content(CompanyTestSupport.companyJson(taxNum, "renamed-" + taxNum, "v2")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.companyName").value("renamed-" + taxNum));
        mvc.perform(as(put("/api/" + tenant.getTenantId() + "/companies/" + companyId), tenant)
                        .content("{\"companyName\":\"tenant-" + taxNum + "\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.taxNum").value(taxNum));
        // A search by tax number on the tenant route shows the name from the last, tenant-scoped
        // update.
        mvc.perform(as(get("/api/" + tenant.getTenantId() + "/companies").param("taxNum", taxNum), tenant))
                .andExpect(jsonPath("$.result.content[0].companyName").value("tenant-" + taxNum));
        // multipleTenants=true must return exactly one company. This holds only while the tenant
        // from CompanyTestSupport.tenant has no company other than this one.
        mvc.perform(as(get("/api/" + tenant.getTenantId() + "/companies").param("multipleTenants", "true"), tenant))
                .andExpect(jsonPath("$.result.totalElements").value(1))
                .andExpect(jsonPath("$.result.content[0].companyId").value(companyId));

        // Setting status 0 hides the company from a search filtered by status 1, so that search
        // gives totalElements 0. A search by tax number alone still returns it, now with status 0.
        mvc.perform(as(patch("/api/global/companies/" + companyId + "/status/0"), tenant))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        mvc.perform(as(get("/api/global/companies").param("taxNum", taxNum).param("status", "1"), tenant))
                .andExpect(jsonPath("$.result.totalElements").value(0));
        mvc.perform(as(get("/api/global/companies").param("taxNum", taxNum), tenant))
                .andExpect(jsonPath("$.result.content[0].status").value(0));
    }

    @Test
    void theFourNumberFieldsAreStoredByAnUpdateByTaxNumber() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("91");
        long companyId = createCompany(tenant, taxNum);
        // The path carries the tax number in place of the id, and byTaxNum=true tells the route to
        // read it as one. The body sets the phone together with the four integer fields.
        mvc.perform(as(put("/api/global/companies/" + taxNum).param("byTaxNum", "true"), tenant)
                        .content("{\"companyPhone\":\"021-1\",\"businessTimeLong\":1,\"platManagerStatus\":1,"
                                + "\"managerIdCardTimeLong\":1,\"proxyManagerIdCardTimeLong\":1}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        // Read back through the DAO, the phone must be 021-1 and each of the four integer fields
        // must be 1. So the update by tax number stores every field it was given.
        assertThat(companyDao.findById(companyId)).get().extracting(Company::getCompanyPhone, Company::getBusinessTimeLong,
                Company::getPlatManagerStatus, Company::getManagerIdCardTimeLong, Company::getProxyManagerIdCardTimeLong)
                .containsExactly("021-1", 1, 1, 1, 1);
    }

    @Test
    void aSecondCompanyWithTheSameTaxNumberOrTooManyExtensionsIsRejected() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("92");
        long companyId = createCompany(tenant, taxNum);
        // A second company with the same tax number, even under another name, is refused with 400.
        mvc.perform(as(post("/api/" + tenant.getTenantId() + "/companies"), tenant)
                        .content(CompanyTestSupport.companyJson(taxNum, "again", "v")))
                .andExpect(status().isBadRequest());

        // Builds 11 extension objects, k0 to k10. Only the first has no comma in front, so the
        // list stays valid JSON.
        StringBuilder extensions = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            extensions.append(i == 0 ? "" : ",").append("{\"extensionKey\":\"k").append(i).append("\",\"extensionValue\":\"v\"}");
        }
        // The update carrying 11 extensions is refused with 400. The check below finds the name
        // still company-{taxNum}, so the name sent in that same refused body was not stored
        // either.
        mvc.perform(as(put("/api/global/companies/" + companyId), tenant)
                        .content("{\"companyName\":\"x\",\"extensions\":[" + extensions + "]}"))
                .andExpect(status().isBadRequest());
        assertThat(companyDao.findById(companyId)).get().extracting(Company::getCompanyName).isEqualTo("company-" + taxNum);
    }

    @Test
    void anApplicationIsApprovedIntoACompanyAndAnotherIsDeclined() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        // A company is created first so the tenant has a root org. apply takes the first root org
        // of the tenant as the parent of the new org.
        createCompany(tenant, CompanyTestSupport.unique("93"));
        String taxNum = CompanyTestSupport.unique("93");
        CompanyApply approved = apply(tenant, taxNum);
        CompanyApply declined = apply(tenant, CompanyTestSupport.unique("94"));
        // While the application waits, no company exists for its tax number and its org has status
        // 0.
        assertThat(companyDao.findIdByTaxNum(taxNum)).isEmpty();
        assertThat(orgStructDao.findById(approved.getOrgStructId())).get().extracting(org -> org.getStatus()).isEqualTo(0);

        mvc.perform(as(get("/api/global/company-applies/" + approved.getCompanyApplyId()), tenant))
                .andExpect(jsonPath("$.result.taxNum").value(taxNum));
        // Approving creates the company for the tax number, sets the org to status 1 and links it
        // to that company, and deletes the application row. All three effects are checked below
        // through the DAOs.
        mvc.perform(as(post("/api/global/company-applies/" + approved.getCompanyApplyId() + "/approve"), tenant))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        Long companyId = companyDao.findIdByTaxNum(taxNum).orElseThrow(AssertionError::new);
        assertThat(orgStructDao.findById(approved.getOrgStructId())).get()
                .satisfies(org -> assertThat(org.getStatus()).isEqualTo(1))
                .satisfies(org -> assertThat(org.getCompanyId()).isEqualTo(companyId));
        assertThat(companyApplyDao.findById(approved.getCompanyApplyId())).isEmpty();

        // Declining with a reason deletes both the application and its waiting org.
        mvc.perform(as(post("/api/global/company-applies/" + declined.getCompanyApplyId() + "/decline").param("reason", "no"), tenant))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        assertThat(companyApplyDao.findById(declined.getCompanyApplyId())).isEmpty();
        assertThat(orgStructDao.findById(declined.getOrgStructId())).isEmpty();

        // Approving an application that has already been declined answers 400, since its row no
        // longer exists.
        mvc.perform(as(post("/api/global/company-applies/" + declined.getCompanyApplyId() + "/approve"), tenant))
                .andExpect(status().isBadRequest());
    }

    @Test
    void applicationsAreBatchApproved() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        createCompany(tenant, CompanyTestSupport.unique("93"));
        String taxNum = CompanyTestSupport.unique("93");
        CompanyApply application = apply(tenant, taxNum);

        // Batch approval takes a list of application ids and a reason. result.success counts the
        // approved applications, here 1, and each approved application leaves a company and no
        // application row.
        mvc.perform(as(post("/api/global/company-applies/batch-approve"), tenant)
                        .content("{\"applicationIds\":[" + application.getCompanyApplyId() + "],\"reason\":\"ok\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.success").value(1));
        assertThat(companyDao.findIdByTaxNum(taxNum)).isPresent();
        assertThat(companyApplyDao.findById(application.getCompanyApplyId())).isEmpty();
    }

    @Test
    void approvingLinksEveryTenantThatAppliedForTheTaxNumber() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        Tenant other = CompanyTestSupport.tenant(tenantDao);
        createCompany(tenant, CompanyTestSupport.unique("93"));
        createCompany(other, CompanyTestSupport.unique("93"));
        String taxNum = CompanyTestSupport.unique("93");
        // Two tenants apply for the same tax number, and only the first tenant's application is
        // approved. The company that results must still be linked to both tenants.
        CompanyApply approved = apply(tenant, taxNum);
        apply(other, taxNum);
        mvc.perform(as(post("/api/global/company-applies/" + approved.getCompanyApplyId() + "/approve"), tenant))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        Long companyId = companyDao.findIdByTaxNum(taxNum).orElseThrow(AssertionError::new);
        assertThat(tenantsOf(companyId)).containsExactlyInAnyOrder(tenant.getTenantId(), other.getTenantId());
    }

    /**
     * A company org created with an application: the org waits (status 0) and the company is only
     * applied for.
     */
    private CompanyApply apply(Tenant tenant, String taxNum) throws Exception {
        // Takes the tenant's first root org as the parent. An empty list would throw here, so
        // every caller creates a company for the tenant first.
        long rootId = orgStructDao.findRootIdsByTenantId(tenant.getTenantId()).get(0);
        // orgType "1", withApplication true and a nested company make the route return a waiting
        // org with status 0 and record an application, instead of creating the company.
        mvc.perform(as(post("/api/" + tenant.getTenantId() + "/orgs"), tenant)
                        .content("{\"orgName\":\"org-" + taxNum + "\",\"orgCode\":\"" + taxNum + "\",\"orgType\":\"1\",\"parentId\":" + rootId
                                + ",\"withApplication\":true,\"company\":{\"taxNum\":\"" + taxNum + "\",\"companyName\":\"applied-" + taxNum
                                + "\",\"companyCode\":\"" + taxNum + "\"}}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.status").value(0));
        // Finds the application by scanning every row for the tax number. Because the first match
        // is returned, the tax number must not appear in any other application.
        return companyApplyDao.findAll().stream().filter(apply -> taxNum.equals(apply.getTaxNum()))
                .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void theHistoryListsTheRevisionsAndFindsTheCompanyByAFormerTaxNumber() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("95");
        String newTaxNum = CompanyTestSupport.unique("95");
        long companyId = createCompany(tenant, taxNum);
        // Two updates after creation: the first renames the company to second-{taxNum}, and the
        // second sends only the new tax number. Together with the creation, this leaves three
        // revisions.
        mvc.perform(as(put("/api/global/companies/" + companyId), tenant)
                .content(CompanyTestSupport.companyJson(taxNum, "second-" + taxNum, "v2"))).andExpect(status().isOk());
        mvc.perform(as(put("/api/global/companies/" + companyId), tenant)
                .content("{\"taxNum\":\"" + newTaxNum + "\"}")).andExpect(status().isOk());

        // Page size 2 still reports totalElements 3. The content is newest first, so entry 0 has
        // the new tax number and entry 1 the second name.
        mvc.perform(as(get("/api/global/companies/" + companyId + "/histories").param("size", "2"), tenant))
                .andExpect(jsonPath("$.result.totalElements").value(3))
                .andExpect(jsonPath("$.result.content[0].entity.taxNum").value(newTaxNum))
                .andExpect(jsonPath("$.result.content[1].entity.companyName").value("second-" + taxNum));

        // A lookup by the former tax number finds the company and returns its current state,
        // including the new tax number.
        mvc.perform(as(get("/api/global/company-histories/get").param("taxNum", taxNum), tenant))
                .andExpect(jsonPath("$.result.companyId").value(companyId))
                .andExpect(jsonPath("$.result.taxNum").value(newTaxNum));
        // his-page by the former tax number lists all three revisions, newest first. The latest
        // has the new number and still the second name, since the last update sent only taxNum.
        // The oldest has the original name.
        mvc.perform(as(get("/api/global/company-histories/his-page").param("taxNum", taxNum), tenant))
                .andExpect(jsonPath("$.result.totalElements").value(3))
                .andExpect(jsonPath("$.result.content[0].taxNum").value(newTaxNum))
                .andExpect(jsonPath("$.result.content[0].companyName").value("second-" + taxNum))
                .andExpect(jsonPath("$.result.content[2].companyName").value("company-" + taxNum));
        // An unknown tax number is not an error status: get answers with code "0". his-page with
        // no taxNum at all returns an empty page.
        mvc.perform(as(get("/api/global/company-histories/get").param("taxNum", CompanyTestSupport.unique("x")), tenant))
                .andExpect(jsonPath("$.code").value("0"));
        mvc.perform(as(get("/api/global/company-histories/his-page"), tenant))
                .andExpect(jsonPath("$.result.totalElements").value(0));
    }

    @Test
    void companiesAreBoundToAndRemovedFromTenants() throws Exception {
        Tenant host = CompanyTestSupport.tenant(tenantDao);
        Tenant other = CompanyTestSupport.tenant(tenantDao);
        long companyId = createCompany(host, CompanyTestSupport.unique("96"));
        // a company goes into a tenant under its root org: a tenant without one takes none
        mvc.perform(as(post("/api/global/tenants/" + other.getTenantId() + "/bind-company/" + companyId), host))
                .andExpect(status().isBadRequest());
        // Creating a company in the other tenant gives it a root org. After that, the same bind
        // that was just refused succeeds.
        createCompany(other, CompanyTestSupport.unique("96"));

        mvc.perform(as(post("/api/global/tenants/" + other.getTenantId() + "/bind-company/" + companyId), host))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        assertThat(tenantsOf(companyId)).containsExactlyInAnyOrder(host.getTenantId(), other.getTenantId());
        // The relations read names the host tenant and gives a relatedType per tenant: 1 for the
        // host and 2 for the bound tenant. The JSONPath filters pick each entry by its tenantId.
        mvc.perform(as(get("/api/global/companies/" + companyId + "/tenant-rels"), host))
                .andExpect(jsonPath("$.result.hostTenantId").value(host.getTenantId()))
                .andExpect(jsonPath("$.result.infos[?(@.tenantId == " + other.getTenantId() + ")].relatedType").value(2))
                .andExpect(jsonPath("$.result.infos[?(@.tenantId == " + host.getTenantId() + ")].relatedType").value(1));

        // Removing the bound tenant leaves only the host in the stored relations.
        mvc.perform(as(delete("/api/global/companies/" + companyId + "/remove-tenant/" + other.getTenantId()), host))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        assertThat(tenantsOf(companyId)).containsExactly(host.getTenantId());
        // the company's org leaves the tenant too: the relations read no longer lists it and a fix does not bring it back
        mvc.perform(as(post("/api/global/companies/fix"), host)).andExpect(status().isOk());
        assertThat(tenantsOf(companyId)).containsExactly(host.getTenantId());
        mvc.perform(as(get("/api/global/companies/" + companyId + "/tenant-rels"), host))
                .andExpect(jsonPath("$.result.infos.length()").value(1));
        // Removing the same tenant a second time answers 400, because the relation is already
        // gone.
        mvc.perform(as(delete("/api/global/companies/" + companyId + "/remove-tenant/" + other.getTenantId()), host))
                .andExpect(status().isBadRequest());
    }

    @Test
    void sharedCompanyRelationsAreReadConfiguredAndUnrelated() throws Exception {
        Tenant host = CompanyTestSupport.tenant(tenantDao);
        Tenant related = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("97");
        long companyId = createCompany(host, taxNum);
        // The relation is written straight through the DAO with switches 0, so the only histories
        // read later come from the update through the API.
        CompanyTenantRel rel = new CompanyTenantRel();
        rel.setTenantId(host.getTenantId());
        rel.setCompanyId(companyId);
        rel.setRelatedTenantId(related.getTenantId());
        rel.setSwitches(0);
        rel.setCreateTime(new Date());
        long relId = companyTenantRelDao.saveAndFlush(rel).getId();

        // thisIsHost=true lists the relations in which the signed-in tenant is the host, joined
        // with the company name, tax number and related tenant name. The related tenant's read
        // with thisIsHost=false shows the host's name.
        mvc.perform(as(get("/api/current/company-tenant-rels").param("thisIsHost", "true"), host))
                .andExpect(jsonPath("$.result.content[0].id").value(relId))
                .andExpect(jsonPath("$.result.content[0].companyName").value("company-" + taxNum))
                .andExpect(jsonPath("$.result.content[0].taxNum").value(taxNum))
                .andExpect(jsonPath("$.result.content[0].relatedTenantName").value(related.getTenantName()));
        mvc.perform(as(get("/api/current/company-tenant-rels").param("thisIsHost", "false"), related))
                .andExpect(jsonPath("$.result.content[0].hostTenantName").value(host.getTenantName()));
        // The body is left unclosed so it can be finished two ways. Switching on STATEMENT with
        // only invoiceStartDate is refused with 400. Adding statementStartDate makes the same
        // switches valid.
        String switches = "{\"switches\":[\"INVOICE\",\"STATEMENT\"],\"invoiceStartDate\":\"2026-01-01\"";
        mvc.perform(as(put("/api/current/company-tenant-rels/" + relId), host).content(switches + "}"))
                .andExpect(status().isBadRequest());
        mvc.perform(as(put("/api/current/company-tenant-rels/" + relId), host).content(switches + ",\"statementStartDate\":\"2026-02-01\"}"))
                .andExpect(status().isOk());
        // The host reading its own relation sees its own name both as host and as tenant.
        // Switching on two items left two history entries, with INVOICE first.
        mvc.perform(as(get("/api/current/company-tenant-rels/" + relId), host))
                .andExpect(jsonPath("$.result.hostTenantName").value(host.getTenantName()))
                .andExpect(jsonPath("$.result.tenantName").value(host.getTenantName()))
                .andExpect(jsonPath("$.result.histories.length()").value(2))
                .andExpect(jsonPath("$.result.histories[0].onSwitch").value("INVOICE"));

        // Unrelating deletes the relation row and records an operation for the company with
        // operationType 1. The check scans every operation for a row matching that company and
        // type.
        mvc.perform(as(delete("/api/current/company-tenant-rels/" + relId + "/unrelate"), host))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        assertThat(companyTenantRelDao.findById(relId)).isEmpty();
        assertThat(operationDao.findAll()).anyMatch(operation -> Long.valueOf(companyId).equals(operation.getCompanyId()) && Integer.valueOf(1).equals(operation.getOperationType()));
    }

    @Test
    void servicePackagesAreGivenToACompanyAndRead() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("97");
        long companyId = createCompany(tenant, taxNum);
        ServicePackage servicePackage = new ServicePackage();
        String code = CompanyTestSupport.unique("sp");
        servicePackage.setServicePackageCode(code);
        servicePackage.setServicePackageName("package-" + code);
        servicePackage.setStatus(1);
        servicePackage.setCreateTime(new Date());
        servicePackage = servicePackageDao.saveAndFlush(servicePackage);

        // Binding without companyId is refused with 400, even though a package id is given.
        mvc.perform(as(post("/api/global/company-services/bind-company-packages"), tenant)
                        .content("{\"tenantId\":" + tenant.getTenantId() + ",\"packageIds\":[1]}"))
                .andExpect(status().isBadRequest());
        // With companyId present, the package saved above is bound. The service read that follows
        // lists exactly this one package, together with the company and tenant names.
        mvc.perform(as(post("/api/global/company-services/bind-company-packages"), tenant)
                        .content("{\"tenantId\":" + tenant.getTenantId() + ",\"companyId\":" + companyId
                                + ",\"packageIds\":[" + servicePackage.getServicePackageId() + "]}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        mvc.perform(as(get("/api/global/company-services/" + tenant.getTenantId() + "/" + companyId), tenant))
                .andExpect(jsonPath("$.result.companyName").value("company-" + taxNum))
                .andExpect(jsonPath("$.result.tenantName").value(tenant.getTenantName()))
                .andExpect(jsonPath("$.result.packages.length()").value(1))
                .andExpect(jsonPath("$.result.packages[0].servicePackageId").value(servicePackage.getServicePackageId()));
        // the page without a sort of the caller
        mvc.perform(as(get("/api/global/companies/packages").param("taxNum", taxNum), tenant))
                .andExpect(jsonPath("$.result.content[0].packageIds[0]").value(servicePackage.getServicePackageId()));
        // Asks whether an id one past the bound package is bound for the company. Only status 200
        // and code "1" are required, not any particular result.
        mvc.perform(as(get("/api/" + tenant.getTenantId() + "/companies/" + companyId + "/valid-companies-packages-bound")
                        .param("packageIds", String.valueOf(servicePackage.getServicePackageId() + 1)), tenant))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));

        // The export runs asynchronously: the answer carries the file store id. await polls that
        // store until its status is 3 and then takes its target file id.
        long exportId = CompanyTestSupport.json(mvc.perform(as(post("/api/global/company-services/batch-async-export"), tenant)
                .content("{\"sheets\":[\"公司服务包绑定记录\"],\"companyIds\":[" + companyId + "],\"tenantIds\":[" + tenant.getTenantId() + "]}"))
                .andExpect(status().isOk()).andReturn()).at("/result/id").asLong();
        Long fileId = await(() -> excelFileStoreDao.findById(exportId).filter(store -> Integer.valueOf(3).equals(store.getStatus()))
                .map(store -> store.getTargetFileId()).orElse(null));
        // Downloads the exported file and reads the named sheet in one synchronous pass. Its rows
        // must contain the package code and the tax number, and must not contain the text
        // null-null.
        byte[] exported = mvc.perform(CompanyTestSupport.signedIn(get("/api/global/file/" + fileId), environment, tenant.getTenantId()))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(EasyExcel.read(new java.io.ByteArrayInputStream(exported)).sheet("公司服务包绑定记录").doReadSync().toString())
                .contains(code, taxNum).doesNotContain("null-null");
    }

    @Test
    void resourceSetsAreBoundToTheTenantsCompaniesThroughOnePackageMadeOnce() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        long companyId = createCompany(tenant, CompanyTestSupport.unique("87"));
        String code = CompanyTestSupport.unique("rs");
        // Creates an app, then two resource sets under it with codes {code}0 and {code}1. Their
        // ids are kept in sets in that order.
        long appId = CompanyTestSupport.json(mvc.perform(as(post("/api/global/apps"), tenant)
                .content("{\"appName\":\"" + code + "\",\"appCode\":\"" + code + "\",\"status\":1}")).andReturn()).at("/result/appId").asLong();
        long[] sets = new long[2];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = CompanyTestSupport.json(mvc.perform(as(post("/api/global/resourcesets"), tenant).content("{\"appId\":" + appId
                    + ",\"resourcesetCode\":\"" + code + i + "\",\"resourcesetName\":\"" + code + i + "\",\"status\":1}")).andReturn())
                    .at("/result/resourcesetId").asLong();
        }
        // another package is there already: the code-less package made here is no duplicate of its code
        ServicePackage other = new ServicePackage();
        other.setServicePackageCode(code);
        other.setServicePackageName(code);
        // Saved with only a code and a name, sharing the code used for the app and the sets.
        servicePackageDao.saveAndFlush(other);

        // the second call finds the tenant's package and leaves it with the sets of that call
        for (long[] given : new long[][]{sets, {sets[1]}}) {
            // Each call posts a JSON array with one binding item per set, all for the same tenant
            // and app. The first call sends both sets and the second only sets[1]. Both must
            // answer with the same fixed text as result.
            mvc.perform(as(post("/api/global/company-services/bind-company-resource-set"), tenant).content(Arrays.stream(given)
                            .mapToObj(set -> "{\"tenantId\":" + tenant.getTenantId() + ",\"appId\":" + appId + ",\"resourceSetId\":" + set + "}")
                            .collect(Collectors.joining(",", "[", "]"))))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.result").value("绑定成功"));
        }
        // The package made by the binding is named from a fixed prefix and the tenant id. After
        // both calls the company has one package, holding only sets[1], and only one package with
        // that name exists. So the second call reused the package and replaced its sets rather
        // than adding a new package.
        String name = "迁移默认服务包-" + tenant.getTenantId();
        mvc.perform(as(get("/api/global/company-services/" + tenant.getTenantId() + "/" + companyId), tenant))
                .andExpect(jsonPath("$.result.packages.length()").value(1))
                .andExpect(jsonPath("$.result.packages[0].servicePackageName").value(name))
                .andExpect(jsonPath("$.result.packages[0].resourcesets.length()").value(1))
                .andExpect(jsonPath("$.result.packages[0].resourcesets[0].resourcesetId").value(sets[1]));
        assertThat(servicePackageDao.findAll()).filteredOn(p -> name.equals(p.getServicePackageName())).hasSize(1);
    }

    @Test
    void theTenantsCompanyReadsItsAuthSwitchesAndIsPublished() throws Exception {
        String code = CompanyTestSupport.unique("pt");
        String taxNum = CompanyTestSupport.unique("88");
        // Creates the tenant through the global route while signed in with tenant id 0, nesting an
        // admin user with its account and a company with its own tax number. The company's id is
        // then found through that tax number.
        JsonNode created = CompanyTestSupport.json(mvc.perform(CompanyTestSupport.signedIn(post("/api/global/tenants"), environment, 0L)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"tenantCode\":\"" + code + "\",\"tenantName\":\"" + code + "\",\"user\":{\"userCode\":\"" + code
                                + "\",\"userName\":\"" + code + "\",\"account\":{\"username\":\"" + code + "\",\"email\":\"" + code
                                + "@company.test\",\"password\":\"Abc@123456\"}},\"company\":{\"companyName\":\"c-" + code + "\",\"taxNum\":\"" + taxNum + "\"}}"))
                .andExpect(status().isOk()).andReturn()).get("result");
        long tenantId = created.at("/tenant/tenantId").asLong();
        long companyId = companyDao.findIdByTaxNum(taxNum).orElseThrow(AssertionError::new);
        Tenant tenant = tenantDao.findById(tenantId).orElseThrow(AssertionError::new);
        // the tenant's switches are written after the creation: off ("0")
        assertThat(await(() -> {
            try {
                // The poll keeps the answer only once result reads as 0. asInt(-1) turns a missing
                // or non-numeric result into -1, so polling goes on. A checked exception from
                // perform is wrapped unchecked because a Supplier cannot throw it.
                JsonNode answer = CompanyTestSupport.json(mvc.perform(as(get("/api/" + tenantId + "/companies/" + companyId
                        + "/get-company-terminal-auth-switch"), tenant)).andReturn());
                return answer.at("/result").asInt(-1) == 0 ? answer : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })).isNotNull();

        // the company message on the bus carries the company
        MBClient bus = MBClient.getInstance(environment.getProperty("remote.message.bus.server.url", ""),
                environment.getProperty("remote.message.bus.server.token", ""));
        // Each poll calls sub() again and looks for a message with pubCode xforce.tenant.company
        // whose content contains the new tax number.
        assertThat(await(() -> bus.sub().getResponseMessages().stream()
                .filter(message -> "xforce.tenant.company".equals(message.getPubCode()) && message.getContent().contains(taxNum))
                .findAny().orElse(null))).isNotNull();
    }

    @Test
    void aMessageSentWithTagsCarriesThemOnTheBus() throws Exception {
        // sendMessage returns the id of the published message. The poll matches that id on the
        // bus, and the tags must come back with tenantId 7.
        String msgId = pubsubService.sendMessage(CompanyTestSupport.unique("tag"), "{}", Collections.singletonMap("tenantId", "7"));
        MBClient bus = MBClient.getInstance(environment.getProperty("remote.message.bus.server.url", ""),
                environment.getProperty("remote.message.bus.server.token", ""));
        ResponseMessage sent = await(() -> bus.sub().getResponseMessages().stream()
                .filter(message -> message.getId().equals(msgId)).findAny().orElse(null));
        assertThat(sent).isNotNull();
        assertThat(sent.getTags()).containsEntry("tenantId", "7");
    }

    @Test
    void companiesAndCompanyUpdatesAreImportedFromExcelAndExported() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        createCompany(tenant, CompanyTestSupport.unique("98"));
        String taxNum = CompanyTestSupport.unique("98");
        String refused = CompanyTestSupport.unique("98");
        // Builds two add rows for this tenant. The first fills the qualification type, and the
        // second leaves that last cell empty, which split with -1 keeps as an empty cell. Only the
        // first row must end up as a company.
        byte[] book = excel("公司信息", "操作,租户代码,公司名称,统一社会信用代码,公司代码,纳税人资质类型",
                "新增," + tenant.getTenantCode() + ",imported-" + taxNum + "," + taxNum + "," + taxNum + ",小规模纳税人",
                "新增," + tenant.getTenantCode() + ",refused-" + refused + "," + refused + "," + refused + ",");
        // The file goes in as the multipart part named file. Code "1" only shows the job was
        // accepted, so the company is then awaited by tax number.
        mvc.perform(CompanyTestSupport.signedIn(multipart("/api/global/companies/asnyc/import")
                        .file(new MockMultipartFile("file", "company.xlsx", null, book)), environment, tenant.getTenantId()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        Long companyId = await(() -> companyDao.findIdByTaxNum(taxNum).orElse(null));
        assertThat(companyId).isNotNull();
        // The filled qualification value is stored as type 2, and the company is linked only to
        // the importing tenant. The row with the empty type leaves no company.
        assertThat(companyDao.findById(companyId)).get().extracting(Company::getTaxpayerQualificationType).isEqualTo(2);
        assertThat(tenantsOf(companyId)).containsExactly(tenant.getTenantId());
        assertThat(companyDao.findIdByTaxNum(refused)).isEmpty();

        String newTaxNum = CompanyTestSupport.unique("99");
        // The update sheet has two rows. The first changes the tax number, and the second renames
        // the company but finds it by the new tax number. Both rows can take effect only if they
        // are applied in order.
        byte[] updates = excel("公司批量修改", "更新值,更新后公司名称,原公司名称,更新后统一社会信用代码,原统一社会信用代码",
                "统一社会信用代码,,," + newTaxNum + "," + taxNum,
                "公司名称,renamed-" + taxNum + ",imported-" + taxNum + ",," + newTaxNum);
        mvc.perform(CompanyTestSupport.signedIn(multipart("/api/global/companies/name-tax-num/import")
                        .file(new MockMultipartFile("file", "update.xlsx", null, updates)), environment, tenant.getTenantId()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        // Polls until the name has changed, then requires the tax number to be the new one. This
        // shows both rows were applied.
        assertThat(await(() -> companyDao.findById(companyId).filter(c -> ("renamed-" + taxNum).equals(c.getCompanyName()))
                .map(Company::getTaxNum).orElse(null))).isEqualTo(newTaxNum);

        // An export without a sheets list is refused with 400. With the company sheet named, an
        // export job starts, and its store is polled until status 3 gives a file id.
        mvc.perform(as(post("/api/global/companies/export"), tenant).content("{\"taxNum\":\"" + newTaxNum + "\"}"))
                .andExpect(status().isBadRequest());
        long exportId = CompanyTestSupport.json(mvc.perform(as(post("/api/global/companies/export"), tenant)
                        .content("{\"taxNum\":\"" + newTaxNum + "\",\"sheets\":[\"公司信息\"]}"))
                .andExpect(status().isOk()).andReturn()).at("/result/id").asLong();
        Long fileId = await(() -> excelFileStoreDao.findById(exportId).filter(store -> Integer.valueOf(3).equals(store.getStatus()))
                .map(store -> store.getTargetFileId()).orElse(null));
        assertThat(fileId).isNotNull();
        byte[] exported = mvc.perform(CompanyTestSupport.signedIn(get("/api/global/file/" + fileId), environment, tenant.getTenantId()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // The exported company sheet holds exactly one row for the new tax number. That row also
        // carries the new name and the tenant code.
        List<Object> exportedRows = EasyExcel.read(new java.io.ByteArrayInputStream(exported)).sheet("公司信息").doReadSync();
        assertThat(exportedRows).hasSize(1);
        // the id is written as text, whole (as a number Excel would round its last digits)
        assertThat(exportedRows.get(0).toString()).contains("renamed-" + taxNum, newTaxNum, tenant.getTenantCode(), "=" + companyId + ",");
    }

    @Test
    void theCompanySheetIsImportedWhenItIsNotTheFirstSheetOfTheWorkbook() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        createCompany(tenant, CompanyTestSupport.unique("98"));
        String taxNum = CompanyTestSupport.unique("98");
        // Writes the workbook by hand: a one-cell sheet at index 0 and the company sheet at index
        // 1 with its header row. The import must still find and read the company sheet even though
        // it is not first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelWriter writer = EasyExcel.write(out).build();
        writer.write(Collections.singletonList(Collections.singletonList("填写说明")), EasyExcel.writerSheet(0, "说明").build());
        writer.write(Collections.singletonList(Arrays.asList("新增", tenant.getTenantCode(), "second-" + taxNum, taxNum, taxNum, "小规模纳税人")),
                EasyExcel.writerSheet(1, "公司信息").head(Arrays.stream("操作,租户代码,公司名称,统一社会信用代码,公司代码,纳税人资质类型".split(","))
                        .map(Collections::singletonList).collect(Collectors.toList())).build());
        writer.finish();
        // Unlike the first import test, this one reads the job's store id from the answer and
        // waits on the store itself.
        long importId = CompanyTestSupport.json(mvc.perform(CompanyTestSupport.signedIn(multipart("/api/global/companies/asnyc/import")
                        .file(new MockMultipartFile("file", "company.xlsx", null, out.toByteArray())), environment, tenant.getTenantId()))
                .andExpect(status().isOk()).andReturn()).at("/result/id").asLong();
        // Once the store reaches status 3, its total and success counts must both be 1, so the
        // single row on the second sheet was read and saved.
        ExcelFileStore imported = await(() -> excelFileStoreDao.findById(importId).filter(store -> Integer.valueOf(3).equals(store.getStatus())).orElse(null));
        assertThat(imported).extracting(ExcelFileStore::getTotalSize, ExcelFileStore::getSuccessSize).containsExactly(1, 1);
        assertThat(companyDao.findIdByTaxNum(taxNum)).isPresent();
    }

    @Test
    void theServiceConfigurationIsExportedAndImportedBack() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("97");
        long companyId = createCompany(tenant, taxNum);
        // The configuration export answers with a businessType equal to the requested sheet name,
        // along with the store id that is then polled.
        long exportId = CompanyTestSupport.json(mvc.perform(as(post("/api/global/companies/configuration/export"), tenant)
                        .content("{\"taxNum\":\"" + taxNum + "\",\"sheets\":[\"服务配置\"]}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.businessType").value("服务配置")).andReturn()).at("/result/id").asLong();
        Long fileId = await(() -> excelFileStoreDao.findById(exportId).filter(store -> Integer.valueOf(3).equals(store.getStatus()))
                .map(ExcelFileStore::getTargetFileId).orElse(null));
        // The exported configuration sheet has one row, holding the new company's name and tax
        // number.
        List<Object> exportedRows = EasyExcel.read(new java.io.ByteArrayInputStream(download(fileId, tenant))).sheet("服务配置").doReadSync();
        assertThat(exportedRows).hasSize(1);
        assertThat(exportedRows.get(0).toString()).contains("company-" + taxNum, taxNum);

        String unknown = CompanyTestSupport.unique("97");
        // The edited sheet leaves the operation column empty. Row one sets the three flags of the
        // existing company to 1, 1 and 0. Row two names a tax number that has no company.
        byte[] edited = excel("服务配置", "操作,公司名称,统一社会信用代码,传统认证,查验服务,极速查验通道",
                ",company-" + taxNum + "," + taxNum + ",1,1,0", ",," + unknown + ",0,0,0");
        long importId = CompanyTestSupport.json(mvc.perform(CompanyTestSupport.signedIn(multipart("/api/global/company/file/excel")
                        .file(new MockMultipartFile("file", "config.xlsx", null, edited)), environment, tenant.getTenantId()))
                .andExpect(status().isOk()).andReturn()).at("/result/id").asLong();
        ExcelFileStore imported = await(() -> excelFileStoreDao.findById(importId).filter(store -> Integer.valueOf(3).equals(store.getStatus())).orElse(null));
        // Counts of 2 total and 1 success mean the unknown row failed while the known row updated
        // the flags. The result file stored for the import repeats the sheet, and its second data
        // row names the unknown tax number in its message.
        assertThat(imported).extracting(ExcelFileStore::getTotalSize, ExcelFileStore::getSuccessSize).containsExactly(2, 1);
        assertThat(companyDao.findById(companyId)).get().extracting(Company::getTraditionAuthenFlag,
                Company::getInspectionServiceFlag, Company::getSpeedInspectionChannelFlag).containsExactly(1, 1, 0);
        List<Object> resultRows = EasyExcel.read(new java.io.ByteArrayInputStream(download(imported.getTargetFileId(), tenant))).sheet("服务配置").doReadSync();
        assertThat(resultRows.get(1).toString()).contains("税号【" + unknown + "】对应公司不存在");
    }

    /**
     * Downloads a stored file by id, signed in as the tenant, requires status 200 and returns the
     * raw bytes.
     */
    private byte[] download(Long fileId, Tenant tenant) throws Exception {
        return mvc.perform(CompanyTestSupport.signedIn(get("/api/global/file/" + fileId), environment, tenant.getTenantId()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    /**
     * Builds a one-sheet workbook in memory. The head string is split by commas into one-cell
     * header lists. Each row is split with limit -1 so trailing empty cells are kept: ",a," gives
     * three cells, while a plain split would give two.
     */
    private static byte[] excel(String sheet, String head, String... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<List<String>> heads = new ArrayList<>();
        for (String title : head.split(",")) {
            heads.add(Collections.singletonList(title));
        }
        List<List<String>> data = new ArrayList<>();
        for (String row : rows) {
            data.add(Arrays.asList(row.split(",", -1)));
        }
        EasyExcel.write(out).head(heads).sheet(sheet).doWrite(data);
        return out.toByteArray();
    }

    @Test
    void aCompanyMovesToAnotherTenant() throws Exception {
        Tenant from = CompanyTestSupport.tenant(tenantDao);
        Tenant to = CompanyTestSupport.tenant(tenantDao);
        long companyId = createCompany(from, CompanyTestSupport.unique("90"));

        // Moving to a tenant that has no root org yet is refused with 400. After a company is
        // created in the target tenant, the same move succeeds.
        mvc.perform(as(post("/api/global/companies/" + companyId + "/move"), from)
                        .content("{\"tenantId\":" + to.getTenantId() + "}"))
                .andExpect(status().isBadRequest());
        createCompany(to, CompanyTestSupport.unique("90"));
        // The answer reports the old and new tenant ids. Afterwards the company's only tenant and
        // its host tenant are the target, and every org tied to the company belongs to the target.
        mvc.perform(as(post("/api/global/companies/" + companyId + "/move"), from)
                        .content("{\"tenantId\":" + to.getTenantId() + "}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.oldTenantId").value(from.getTenantId()))
                .andExpect(jsonPath("$.result.newTenantId").value(to.getTenantId()));
        assertThat(tenantsOf(companyId)).containsExactly(to.getTenantId());
        assertThat(companyDao.findById(companyId)).get().extracting(Company::getHostTenantId).isEqualTo(to.getTenantId());
        assertThat(orgStructDao.findAll()).filteredOn(org -> Long.valueOf(companyId).equals(org.getCompanyId()))
                .extracting(org -> org.getTenantId()).containsOnly(to.getTenantId());

        // Tenant id -1 names no tenant, so the move is refused with 400.
        mvc.perform(as(post("/api/global/companies/" + companyId + "/move"), from)
                        .content("{\"tenantId\":-1}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void aTaxpayerMessageFromTheBusUpdatesTheCompany() throws Exception {
        Tenant tenant = CompanyTestSupport.tenant(tenantDao);
        String taxNum = CompanyTestSupport.unique("89");
        long companyId = createCompany(tenant, taxNum);
        // getIfAvailable gives null when the sync service bean is not in the context. The
        // assertion text names the property that turns it on.
        TaxPayerSyncService sync = taxPayerSyncService.getIfAvailable();
        assertThat(sync).as("xforce.taxpayer.sync.enabled must be on in the tests").isNotNull();

        // The message names the company by its tax code and marks it SmallTaxPayer. It carries one
        // limit, for invoice type c, with a single-amount limit of 1000.00.
        CompanyTaxwareDto message = new CompanyTaxwareDto();
        message.setTaxCode(taxNum);
        message.setNatureTaxPayer("SmallTaxPayer");
        LimitInfo limit = new LimitInfo();
        limit.setInvoiceType("c");
        limit.setSingleAmountLimit(new BigDecimal("1000.00"));
        message.setLimitInfoList(Collections.singletonList(limit));
        // Publishes the message as fastjson JSON on the configured topic, which defaults to
        // taxware_device_qualifications, with no tags. pullTaxPayerMessage is then called directly
        // to consume it.
        pubsubService.sendMessage(environment.getProperty("xforce.taxpayer.topic.name", "taxware_device_qualifications"),
                JSON.toJSONString(message), Collections.emptyMap());
        sync.pullTaxPayerMessage();

        // Polls until the stored qualification type is 2, the value SmallTaxPayer leads to in this
        // test.
        Integer type = await(() -> Optional.ofNullable(companyDao.findById(companyId).map(Company::getTaxpayerQualificationType).orElse(null))
                .filter(value -> value == 2).orElse(null));
        assertThat(type).isEqualTo(2);
        // The c-type limit must be stored as cquota. isEqualTo on BigDecimal uses equals, so the
        // stored value must keep scale 2: 1000.00 passes, but 1000.0 or 1000 would fail.
        assertThat(companyDao.findById(companyId)).get().extracting(Company::getCquota).isEqualTo(new BigDecimal("1000.00"));
    }
}
