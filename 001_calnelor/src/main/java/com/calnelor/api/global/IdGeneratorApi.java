/*
 * Declares global HTTP routes that return batches of generated values, under /api/global/ids by
 * default. One route returns a list of numeric ids, one returns a map of id lists keyed by name,
 * and one returns a list of UUID strings. Each batch is sized by a quantity parameter.
 */
package com.calnelor.api.global;

import com.calnelor.api.common.response.ResponseEntity;
import java.util.List;
import java.util.Map;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /ids; IdGeneratorController implements them.
 */
@ResponseBody
public interface IdGeneratorApi {

    /**
     * quantity is required and primitive, so a request without it is rejected before the call.
     * entityName is optional and null when absent, while generate-id-map requires entityNames.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/ids/generate-ids")
    ResponseEntity<List<Long>> generateIds(@RequestParam("quantity") int quantity, @RequestParam(value = "entityName", required = false) String entityName);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/ids/generate-id-map")
    ResponseEntity<Map<String, List<Long>>> generateIdMap(@RequestParam("quantity") int quantity, @RequestParam("entityNames") String entityNames);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/ids/generate-uuids")
    ResponseEntity<List<String>> generateUuids(@RequestParam("quantity") int quantity);
}
