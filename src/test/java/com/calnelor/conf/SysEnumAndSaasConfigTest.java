/*
 * Creates enum items through the sys-enum routes and reads them back, once by group and once by
 * page, and also reads the SaaS menu config. Each enum test takes its group name from
 * ConfTestSupport.unique and asserts only within that group. Every write posts a JSON body built
 * by item, and the replies are checked through their code and result fields.
 */
package com.calnelor.conf;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class SysEnumAndSaasConfigTest {

    private static final String URL = "/api/global/sys-enum";

    @Autowired
    private MockMvc mvc;

    /**
     * Builds the JSON of one item. Its name is name- plus the code and its value is always v, so
     * only the group, code and ordinal vary.
     */
    private String item(String group, String code, int ordinal) {
        return "{\"enumGroupName\":\"" + group + "\",\"enumCode\":\"" + code + "\",\"enumName\":\"name-" + code
                + "\",\"enumValue\":\"v\",\"ordinal\":" + ordinal + "}";
    }

    @Test
    void enumsAreCreatedAndReadByGroupInOrdinalOrder() throws Exception {
        String group = ConfTestSupport.unique("grp");
        // Item b with ordinal 2 goes in first, and a new item comes back with status 1.
        mvc.perform(post(URL + "/enum-item").contentType(MediaType.APPLICATION_JSON).content(item(group, "b", 2)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.enumCode").value("b"))
                .andExpect(jsonPath("$.result.status").value(1));
        mvc.perform(post(URL + "/enum-item").contentType(MediaType.APPLICATION_JSON).content(item(group, "a", 1)))
                .andExpect(status().isOk());

        // The group reads back as a, b although b was stored first, so the order follows ordinal,
        // not insertion.
        mvc.perform(get(URL + "/enum-group").param("enumGroupName", group))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value("1"))
                .andExpect(jsonPath("$.result[*].enumCode", contains("a", "b")));
        // Filtering the page by group and by code a finds exactly the one item, with its derived
        // name.
        mvc.perform(get(URL + "/page").param("enumGroupName", group).param("enumCode", "a"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.totalElements").value(1))
                .andExpect(jsonPath("$.result.content[0].enumName").value("name-a"));
    }

    @Test
    void aCodeIsUniqueWithinItsGroup() throws Exception {
        String group = ConfTestSupport.unique("grp");
        mvc.perform(post(URL + "/enum-item").contentType(MediaType.APPLICATION_JSON).content(item(group, "x", 1)))
                .andExpect(status().isOk());
        // The same code in the same group is refused even with another ordinal.
        mvc.perform(post(URL + "/enum-item").contentType(MediaType.APPLICATION_JSON).content(item(group, "x", 2)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"));
    }

    @Test
    void saasMenuConfigIsRead() throws Exception {
        // Read without any sign-in header, and the menu flag must come back true.
        mvc.perform(get("/api/current/saas/config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.enableTaxwareMenu").value(true));
    }
}
