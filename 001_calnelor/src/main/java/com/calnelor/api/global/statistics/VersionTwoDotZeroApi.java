package com.calnelor.api.global.statistics;

import com.calnelor.api.common.response.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /statistics/v2; VersionTwoDotZeroController implements them.
 */
@ResponseBody
public interface VersionTwoDotZeroApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/statistics/v2/count")
    <T> ResponseEntity<T> count();
}
