/*
 * Tests the greyscale config endpoints: saving configs for tenants (type 1) and companies (type
 * 2), disabling, deleting, batch saving, and refusing unknown or mismatched tenants. The list
 * served at URL/1 changes only through a Redis refresh, so cachedConfigOf polls it until a
 * condition holds rather than reading it once. Each test creates its own tenant with a unique
 * code, so configs from earlier runs or other tests never match. Some checks read
 * GreyscaleConfigDao directly, where the stored rows are visible at once.
 */
package com.calnelor.conf;

import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.GreyscaleConfigDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.GreyscaleConfig;
import com.calnelor.entity.Tenant;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import java.util.function.Predicate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class GreyscaleConfigTest {

    private static final String URL = "/api/global/greyscale-configs";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private GreyscaleConfigDao greyscaleConfigDao;
    @Autowired
    private CompanyDao companyDao;

    /**
     * saveAndFlush commits the row outside any test transaction, so the save endpoint can look the
     * tenant up by id or code.
     */
    private Tenant tenant() {
        Tenant tenant = new Tenant();
        String code = ConfTestSupport.unique("grey");
        tenant.setTenantCode(code);
        tenant.setTenantName("greyscale " + code);
        tenant.setStatus(1);
        return tenantDao.saveAndFlush(tenant);
    }

    /**
     * The tenant configs (type 1) as the cache holds them: only the Redis refresh changes a loaded list.
     */
    private JsonNode cachedConfigOf(String tenantCode, Predicate<JsonNode> until) throws Exception {
        JsonNode found = null;
        // Up to 50 reads 100 ms apart, about five seconds, for the Redis refresh to reach the
        // cache.
        for (int i = 0; i < 50; i++) {
            // Reset on each round, so a config that has left the list yields null rather than the
            // node from an earlier read.
            found = null;
            JsonNode result = ConfTestSupport.json(mvc.perform(get(URL + "/1")).andExpect(status().isOk()).andReturn()).get("result");
            for (JsonNode config : result) {
                // path returns a missing node whose text is empty, so entries without
                // identifierCode never match.
                if (tenantCode.equals(config.path("identifierCode").asText())) {
                    found = config;
                }
            }
            // The predicate is handed null when the tenant has no config, so every condition must
            // accept null.
            if (until.test(found)) {
                return found;
            }
            Thread.sleep(100);
        }
        // After the last attempt the latest state is returned, and the caller's assertion then
        // fails on it.
        return found;
    }

    private void save(String body) throws Exception {
        mvc.perform(post(URL + "/save").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
    }

    @Test
    void createDisableAndDeleteReachTheCacheThroughTheRedisRefresh() throws Exception {
        Tenant tenant = tenant();
        String code = tenant.getTenantCode();
        // c -> true returns after the first read; a new tenant has no config yet.
        assertThat(cachedConfigOf(code, c -> true)).isNull();

        save("{\"type\":1,\"identifierCode\":\"" + code + "\"}");
        JsonNode config = cachedConfigOf(code, c -> c != null);
        assertThat(config).isNotNull();
        // The config was saved by code only, so the server resolved the tenant id itself.
        assertThat(config.get("identifierId").asLong()).isEqualTo(tenant.getTenantId());
        assertThat(config.get("enabled").asBoolean()).isTrue();
        long id = config.get("id").asLong();

        // The paged listing is only checked to report a numeric total.
        mvc.perform(get(URL).param("size", "5")).andExpect(status().isOk())
                .andExpect(jsonPath("$.result.totalElements").isNumber());

        mvc.perform(post(URL + "/disable/" + id)).andExpect(status().isOk());
        // Waits for the refresh that carries enabled = false, not merely for the config to be
        // present.
        assertThat(cachedConfigOf(code, c -> c != null && !c.get("enabled").asBoolean()).get("enabled").asBoolean()).isFalse();

        mvc.perform(delete(URL + "/delete/" + id)).andExpect(status().isOk());
        // Deletion must remove the entry from the cached list, so the poll waits for null.
        assertThat(cachedConfigOf(code, c -> c == null)).isNull();
    }

    @Test
    void aTenantIsConfiguredOnceAndMustExist() throws Exception {
        Tenant tenant = tenant();
        save("{\"type\":1,\"identifierId\":" + tenant.getTenantId() + "}");
        // Names the same tenant by code after the first save named it by id; the count below
        // expects no second config.
        save("{\"type\":1,\"identifierCode\":\"" + tenant.getTenantCode() + "\"}");
        JsonNode config = cachedConfigOf(tenant.getTenantCode(), c -> c != null);
        assertThat(config).isNotNull();
        // A single direct read suffices here because cachedConfigOf has already seen the config
        // appear.
        JsonNode all = ConfTestSupport.json(mvc.perform(get(URL + "/1")).andReturn()).get("result");
        long count = 0;
        for (JsonNode c : all) {
            if (tenant.getTenantCode().equals(c.path("identifierCode").asText())) {
                count++;
            }
        }
        assertThat(count).isEqualTo(1);

        mvc.perform(post(URL + "/save").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"type\":1,\"identifierCode\":\"" + ConfTestSupport.unique("none") + "\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("UCTSCM0003"));
        // The id belongs to the test tenant but the code does not, so the pair is refused with the
        // mismatch message.
        mvc.perform(post(URL + "/save").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"type\":1,\"identifierId\":" + tenant.getTenantId() + ",\"identifierCode\":\"other\"}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("租户ID和租户编码不匹配"));
        // Removes the config so the cached list does not keep growing across runs.
        mvc.perform(delete(URL + "/delete/" + config.get("id").asLong())).andExpect(status().isOk());
    }

    @Test
    void aCompanyWhoseIdIsATenantsIdIsConfiguredBesideTheTenant() throws Exception {
        Tenant tenant = tenant();
        save("{\"type\":1,\"identifierId\":" + tenant.getTenantId() + "}");
        Company company = new Company();
        // The company reuses the tenant's id, so one identifierId carries both config types.
        company.setCompanyId(tenant.getTenantId());
        company.setTaxNum(ConfTestSupport.unique("91"));
        company.setCompanyName("greyscale company " + company.getTaxNum());
        company.setStatus(1);
        companyDao.saveAndFlush(company);

        save("{\"type\":2,\"identifierId\":" + tenant.getTenantId() + "}");
        // Both rows exist, so a config of type 2 does not clash with the type 1 config of the same
        // id.
        assertThat(greyscaleConfigDao.findAllByIdentifierId(tenant.getTenantId())).extracting(GreyscaleConfig::getIdentifierType)
                .containsExactlyInAnyOrder(1, 2);
    }

    @Test
    void aBatchNamingATenantByIdAndCodeSavesOneConfigAndAnUnknownIdIsRefused() throws Exception {
        Tenant tenant = tenant();
        mvc.perform(post(URL + "/save/batch").contentType(MediaType.APPLICATION_JSON).content("{\"type\":1,\"identifierIdSet\":["
                        + tenant.getTenantId() + "],\"identifierCodeSet\":[\"" + tenant.getTenantCode() + "\"]}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        // The id set and code set name one tenant, and the batch stores one config for it.
        assertThat(greyscaleConfigDao.findAllByIdentifierId(tenant.getTenantId())).hasSize(1);

        // Adding 1_000_000_007 to the fresh tenant's id gives an id the test expects no tenant to
        // have; the refusal message names that id.
        long unknown = tenant.getTenantId() + 1_000_000_007L;
        mvc.perform(post(URL + "/save").contentType(MediaType.APPLICATION_JSON).content("{\"type\":1,\"identifierId\":" + unknown + "}"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("租户" + unknown + "不存在"));
    }
}
