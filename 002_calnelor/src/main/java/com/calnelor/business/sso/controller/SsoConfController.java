/*
 * Exposes tenant single sign-on configuration over HTTP. Each handler passes its request model or
 * id to SsoConfService and wraps the result in ResponseEntity.ok, so failures surface only as
 * exceptions from validation or from the service. The generic create and the three
 * protocol-specific POST endpoints all go through the same save method, which decides what to
 * persist from the runtime type of the model. Listing and paging pass the query model straight to
 * the service's specification-based lookups.
 */
package com.calnelor.business.sso.controller;

import com.google.common.collect.Lists;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.sso.SsoConfApi;
import com.calnelor.api.model.SsoConfModel;
import com.calnelor.business.sso.service.SsoConfService;
import com.calnelor.domain.sso.SsoConfDto;
import com.calnelor.entity.SsoConf;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import springfox.documentation.annotations.ApiIgnore;

@Api(value = "单点登录配置", tags = { "sso-conf" })
@Validated
@Controller
public class SsoConfController implements SsoConfApi {

    @Resource
    private SsoConfService ssoConfService;

    @Override
    public ResponseEntity<List<String>> protocolTypes() {
        // The fixed list of protocol names; "auth2" matches the path segment of the OAuth create
        // endpoint below rather than the spelling "oauth2".
        List<String> types = Lists.newArrayList("saml","auth2","jwt");
        return ResponseEntity.ok(types);
    }

    @Override
    public <T extends SsoConfDto> ResponseEntity<Page<T>> page(SsoConfModel.Request.Query query, Pageable pageable) {
        // The service returns Page<SsoConf>, so this cast is unchecked and the page elements are
        // SsoConf instances whatever T the caller asks for.
        Page<T> page = (Page<T>)ssoConfService.page(query, pageable);
        return ResponseEntity.ok(page);
    }

    @Override
    public <T extends SsoConfDto> ResponseEntity<List<T>> list(SsoConfModel.Request.Query query, Sort sort) {
        // A raw List is used so the service's List<SsoConf> can be returned as List<T> without a
        // cast.
        List confList = ssoConfService.listConf(query, sort);
        return ResponseEntity.ok(confList);
    }

    @ApiIgnore
    @Override
    public ResponseEntity<SsoConfDto> create(SsoConfModel.Request.Save model) {
        // Only a SamlCreate instance makes save persist a SAML child, so a plain Save model stores
        // just the main row.
        SsoConf ssoConf = ssoConfService.save(model);
        return ResponseEntity.ok(ssoConf);
    }

    // With neither property set, the path resolves to /api/global/sso-conf/saml.
    @ApiOperation("保存saml协议相关配置")
    @ResponseBody
    @RequestMapping(
            name = "保存saml协议相关配置",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/saml",
            method = RequestMethod.POST)
    public ResponseEntity<SsoConfDto> createSsoSaml(@RequestBody @Valid SsoConfModel.Request.SamlCreate model) {
        // @Valid checks the body first; save then also rejects a tenant that already has a
        // configuration and a missing saml block.
        SsoConf ssoConf = ssoConfService.save(model);
        return ResponseEntity.ok(ssoConf);
    }

    @ApiIgnore
    @ApiOperation("保存oauth协议相关配置")
    @ResponseBody
    @RequestMapping(
            name = "保存oauth协议相关配置",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/auth2",
            method = RequestMethod.POST)
    public ResponseEntity<SsoConfDto> createSsoOauth2(@RequestBody @Valid SsoConfModel.Request.Oauth2Create model) {
        SsoConf ssoConf = ssoConfService.save(model);
        return ResponseEntity.ok(ssoConf);
    }

    @ApiIgnore
    @ApiOperation("保存jwt协议相关配置")
    @ResponseBody
    @RequestMapping(
            name = "保存jwt协议相关配置",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/jwt",
            method = RequestMethod.POST)
    public ResponseEntity<SsoConfDto> createSsoJwt(@RequestBody @Valid SsoConfModel.Request.JwtCreate model) {
        SsoConf ssoConf = ssoConfService.save(model);
        return ResponseEntity.ok(ssoConf);
    }

    @ApiIgnore
    @Override
    public ResponseEntity<SsoConfDto> update(@Valid @Min(value = 1L) long id, SsoConfModel.Request.Update model) {
        return ResponseEntity.ok(null);
    }

    @Override
    public ResponseEntity<SsoConfDto> info(@Valid @Min(value = 1L) long id) {
        // findById yields null for an unknown id, so this answers with an empty body rather than
        // an error.
        SsoConf conf = ssoConfService.findById(id);
        return ResponseEntity.ok(conf);
    }

    @Override
    public ResponseEntity<String> delete(@Valid @Min(value = 1L) long id) {
        // With @Validated on the class, @Min(1) rejects ids below 1 before this call. The service
        // throws IllegalArgumentException for an id that does not exist.
        ssoConfService.deleteById(id);
        return ResponseEntity.ok("删除成功");
    }
}
