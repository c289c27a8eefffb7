/*
 * Checks the id endpoints through MockMvc on a full application context: plain id lists, ids keyed
 * by entity name, and UUIDs. It also checks the error body for a quantity that is out of range,
 * not a number or absent. Each case reads the JSON reply's result, code and message fields.
 */
package com.calnelor.conf;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class IdGeneratorTest {

    private static final String URL = "/api/global/ids";

    @Autowired
    private MockMvc mvc;

    @Test
    void idsIdMapsAndUuidsAreGenerated() throws Exception {
        // An entity name is sent here but not in the next call, so plain ids can be asked for
        // without one.
        mvc.perform(get(URL + "/generate-ids").param("quantity", "3").param("entityName", "invoice"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result", hasSize(3)));
        // A quantity of 0 still yields one id, not an empty list.
        mvc.perform(get(URL + "/generate-ids").param("quantity", "0"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result", hasSize(1)));
        // The names are split on the comma and the space is dropped, so the result map has the
        // keys order and item, each holding two ids.
        mvc.perform(get(URL + "/generate-id-map").param("quantity", "2").param("entityNames", "order, item"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.order", hasSize(2)))
                .andExpect(jsonPath("$.result.item", hasSize(2)));
        mvc.perform(get(URL + "/generate-uuids").param("quantity", "2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result", hasSize(2)))
                .andExpect(jsonPath("$.result[0]", matchesPattern("[0-9a-f-]{32,36}")));
    }

    @Test
    void errorsComeBackAsCodeAndMessage() throws Exception {
        // 101 is outside the accepted quantity range and is refused with status 400 and code
        // UCTSCM0003.
        mvc.perform(get(URL + "/generate-ids").param("quantity", "101"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"))
                .andExpect(jsonPath("$.message").value("quantity 非法!"));
        // A quantity that is not a number gets its own code, UCTSCM0005, and a message naming the
        // parameter.
        mvc.perform(get(URL + "/generate-uuids").param("quantity", "many"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0005"))
                .andExpect(jsonPath("$.message").value("参数错误:quantity"));
        // Leaving the quantity out is refused with the range code, and the message need only be
        // some string.
        mvc.perform(get(URL + "/generate-uuids"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"))
                .andExpect(jsonPath("$.message").isString());
        // generate-id-map is refused without entityNames even when the quantity is valid.
        mvc.perform(get(URL + "/generate-id-map").param("quantity", "2"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"));
    }
}
