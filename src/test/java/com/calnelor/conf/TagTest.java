/*
 * Drives tags through their routes: create, read, page, update and delete, then binding to tenants
 * and companies. Writes go through json, which adds the sign-in from ConfTestSupport.signedIn with
 * the Environment plus a JSON body. Detail, list and delete requests go without that sign-in.
 * createTenant posts a tenant together with one company, so tag binding on both can be checked
 * from a single reply. TenantDao is read directly to show that a refused tenant leaves no row
 * behind.
 */
package com.calnelor.conf;

import com.calnelor.dao.TenantDao;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class TagTest {

    private static final String URL = "/api/global/tags";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment environment;
    @Autowired
    private TenantDao tenantDao;

    /**
     * Wraps any request builder so it carries the sign-in and a JSON body.
     */
    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return ConfTestSupport.signedIn(request, environment).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Posts a tag named name- plus the code and returns the new id from the reply's result.
     */
    private long createTag(String code) throws Exception {
        return ConfTestSupport.json(mvc.perform(json(post(URL), "{\"tagName\":\"name-" + code + "\",\"tagCode\":\"" + code + "\"}"))
                .andExpect(status().isOk()).andReturn()).get("result").asLong();
    }

    /**
     * Company JSON whose company code equals its tax number, with taxpayer qualification type 1
     * and the tag id array passed in as raw JSON, such as [] or [7].
     */
    private static String company(String taxNum, String tagIds) {
        return "{\"taxNum\":\"" + taxNum + "\",\"companyName\":\"co-" + taxNum + "\",\"companyCode\":\"" + taxNum
                + "\",\"taxpayerQualificationType\":1,\"tagIds\":" + tagIds + "}";
    }

    /**
     * The tenant code also forms the company tax number: code tt1 gives 91tt1. The company itself
     * binds no tags here.
     */
    private ResultActions createTenant(String code, String tagIds) throws Exception {
        return mvc.perform(json(post("/api/global/tenants"), "{\"tenantName\":\"tenant-" + code + "\",\"tenantCode\":\"" + code
                + "\",\"tagIds\":" + tagIds + ",\"company\":" + company("91" + code, "[]") + "}"));
    }

    @Test
    void tagsAreCreatedReadUpdatedAndDeleted() throws Exception {
        String code = ConfTestSupport.unique("tag");
        long id = createTag(code);
        assertThat(id).isPositive();

        mvc.perform(get(URL + "/" + id + "/detail"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.tagCode").value(code))
                .andExpect(jsonPath("$.result.createTime").isNotEmpty());
        mvc.perform(get(URL).param("tagCode", code))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.totalElements").value(1))
                .andExpect(jsonPath("$.result.content[0].tagName").value("name-" + code));

        // The update sends both a tagName and a tagDesc, and the reply's result is the id as a
        // string.
        mvc.perform(json(put(URL + "/" + id), "{\"tagName\":\"ignored\",\"tagDesc\":\"new\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result").value(String.valueOf(id)));
        // After the update only tagDesc shows the new value. tagName keeps its created value and
        // tagCode reads as the tag id.
        mvc.perform(get(URL + "/" + id + "/detail"))
                .andExpect(jsonPath("$.result.tagName").value("name-" + code))
                .andExpect(jsonPath("$.result.tagCode").value(String.valueOf(id)))
                .andExpect(jsonPath("$.result.tagDesc").value("new"));

        mvc.perform(delete(URL + "/" + id)).andExpect(status().isOk());
        // Once deleted, the tag's detail answers 400 with the not-found message.
        mvc.perform(get(URL + "/" + id + "/detail"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("该标签不存在"));
    }

    @Test
    void tagsAreBoundToTenantsAndCompaniesAndReadWithThem() throws Exception {
        String code = ConfTestSupport.unique("tt");
        long tagId = createTag(code);
        JsonNode created = ConfTestSupport.json(createTenant(code, "[" + tagId + "]")
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1")).andReturn()).get("result");
        // The reply nests tenant and company objects, and their ids are read by JSON pointer.
        long tenantId = created.at("/tenant/tenantId").asLong();
        long companyId = created.at("/company/companyId").asLong();
        mvc.perform(ConfTestSupport.signedIn(get("/api/global/tenants/" + tenantId), environment))
                .andExpect(jsonPath("$.result.tags[0].tagCode").value(code));

        // The company is sent again with the same body plus the tag, then read back with the tag
        // id in its tags list.
        mvc.perform(json(put("/api/global/companies/" + companyId), company("91" + code, "[" + tagId + "]")))
                .andExpect(status().isOk());
        mvc.perform(ConfTestSupport.signedIn(get("/api/global/companies/" + companyId), environment))
                .andExpect(jsonPath("$.result.tags[0].id").value(tagId));
    }

    @Test
    void bindingUnknownOrMoreThanFiveTagsUndoesTheTenant() throws Exception {
        String code = ConfTestSupport.unique("tt");
        // Tag id 1 is expected not to exist here, so the binding is refused.
        createTenant(code, "[1]").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("不能绑定不存在的标签列表"));
        // Six ids break the limit of five tags per tenant.
        createTenant(code, "[1,2,3,4,5,6]").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("同一个租户最多绑定5个标签"));
        // Both attempts used the same tenant code and no tenant with it remains, so a refused
        // binding also undoes the tenant posted with it.
        assertThat(tenantDao.findByTenantCode(code)).isNull();
    }
}
