/*
 * Exposes admin GET endpoints over CacheService: clear every cache, clear one named cache, or
 * delete one Redis key. Each endpoint requires the xforce:admin:ops resource and replies with
 * text. Paths are built from the url prefix and version properties, which default to /api and an
 * empty string, so the first path becomes /api/global/cache/all/clear.
 */
package com.calnelor.business.cache.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.business.cache.service.CacheService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import springfox.documentation.annotations.ApiIgnore;

@Api(value = "缓存相关接口" ,description = "缓存相关接口")
@Validated
@Controller
public class CacheController {

    private static final Logger logger = LoggerFactory.getLogger(CacheController.class);

    @Resource
    private CacheService cacheService;

    @AuthorizedDefinition(resources = {"xforce:admin:ops"})
    @ResponseBody
    @RequestMapping(name = "清空所有缓存" , value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/cache/all/clear", method = RequestMethod.GET)
    public ResponseEntity<String> clearAll() {
        // clearAll returns nothing, so the reply is the same fixed text whatever was actually
        // cleared.
        cacheService.clearAll();
        return ResponseEntity.ok("清空所有缓存完成");
    }

    @AuthorizedDefinition(resources = {"xforce:admin:ops"})
    @ResponseBody
    @RequestMapping(name = "清空指定缓存" , value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/cache/{cacheName}/clear", method = RequestMethod.GET)
    public ResponseEntity<String> clear(@PathVariable("cacheName") String cacheName) {
        // The cache name is echoed in the reply whether or not any cache manager held a cache by
        // that name.
        cacheService.clear(cacheName);
        return ResponseEntity.ok("清空指定缓存(" + cacheName + ")完成");
    }

    @ApiIgnore
    @AuthorizedDefinition(resources = {"xforce:admin:ops"})
    @ResponseBody
    @RequestMapping(name = "redis删除指定key", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/cache/del", method = RequestMethod.GET)
    public ResponseEntity<String> del(@RequestParam("key") String key) {
        // The reply carries the Boolean from CacheService.del as text, "true" or "false", rather
        // than a fixed message.
        Boolean result = cacheService.del(key);
        return ResponseEntity.ok(result.toString());
    }

}
