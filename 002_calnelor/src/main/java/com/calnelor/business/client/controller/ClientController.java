/*
 * Exposes HTTP endpoints for listing, reading, creating, updating, deleting and user-binding
 * client records, and reading a client's secret. Each endpoint hands its work to
 * ClientSecretService and wraps or reshapes what comes back. Most operations come in pairs: a
 * deprecated variant returns the entity directly, and a v2 variant wraps it in ResponseEntity.
 * Routes are built from two placeholders with defaults, so with neither property set the base path
 * is /api/global/clients, and setting the version to /v1 gives /api/global/v1/clients. Most write
 * endpoints carry an AuthorizedDefinition resource code, and reading a secret needs its own code,
 * apart from the save code.
 */
package com.calnelor.business.client.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.client.ClientApi;
import com.calnelor.api.model.ClientModel;
import com.calnelor.business.client.service.ClientSecretService;
import com.calnelor.entity.Client;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.core.utils.reflection.BeanUtils;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Calendar;
import java.util.List;

import javax.validation.constraints.Min;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 提供client相关增删改查接口
 *
 */
@Api(value = "client相关接口", tags = "client")
@Controller
public class ClientController implements ClientApi {

    /**
     * The only collaborator, injected through the constructor; every endpoint delegates its lookup
     * or change to this service.
     */
    private final ClientSecretService clientService;

    public ClientController(ClientSecretService clientService) {
        this.clientService = clientService;
    }

    /**
     * Query fields are bound from request parameters through SpringQueryMap, and paging and
     * sorting come from Pageable; the service's page is returned inside ResponseEntity unchanged.
     */
    @ResponseBody
    @GetMapping(name = "client分页列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients")
    public ResponseEntity<Page<Client>> page(@SpringQueryMap ClientModel.Request.Query query, Pageable pageable) {
        Page<Client> result = clientService.findByQuery(query, pageable);
        return ResponseEntity.ok(result);
    }

    /**
     * Deprecated form that returns the bare list; listV2 below returns the same findAll result
     * wrapped in ResponseEntity.
     */
    @ResponseBody
    @GetMapping(name = "client列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/list")
    @Deprecated
    public List<Client> list() {
        return clientService.findAll();
    }

    @ResponseBody
    @GetMapping(name = "client列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/v2/list")
    public ResponseEntity<List<Client>> listV2() {
        return ResponseEntity.ok(clientService.findAll());
    }

    /**
     * Deprecated read that returns the Client entity itself; getV2 instead returns a separate
     * response model copied from it.
     */
    @ResponseBody
    @GetMapping(name = "获取client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}")
    @Deprecated
    public Client get(@PathVariable("clientId") String clientId) {
        return clientService.findByClientId(clientId);
    }

    /**
     * Carries no mapping of its own here and overrides the ClientApi method. Properties are copied
     * by name from the entity into a fresh ClientModel.Response, so only fields present on both
     * types reach the caller.
     */
    @Override
    public ResponseEntity<ClientModel.Response> getV2(@PathVariable("clientId") String clientId) {
        Client client = clientService.findByClientId(clientId);
        ClientModel.Response response = new ClientModel.Response();
        BeanUtils.copyProperties(client, response);
        return ResponseEntity.ok(response);
    }

    /**
     * Looks the client up by id and secret together, then reshapes the match the same way getV2
     * does.
     */
    @Override
    public ResponseEntity<ClientModel.Response> check(String clientId, String secret) {
        Client result = clientService.findByClientIdAndSecret(clientId, secret);
        ClientModel.Response response = new ClientModel.Response();
        BeanUtils.copyProperties(result, response);
        return ResponseEntity.ok(response);
    }

    @AuthorizedDefinition(resources = "xforce:operation:client:save")
    @ResponseBody
    @PostMapping(name = "新增client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients")
    @Deprecated
    public Client create(@RequestBody ClientModel.Request.Save clientForm) {
        final Client client = clientService.create(clientForm);
        // Fills createTime with the current moment only when the service returned it unset, so
        // this deprecated response always shows a creation time; createV2 skips this step.
        if (client.getCreateTime() == null) {
            client.setCreateTime(Calendar.getInstance().getTime());
        }
        return client;
    }

    @AuthorizedDefinition(resources = "xforce:operation:client:save")
    @ResponseBody
    @PostMapping(name = "新增client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/v2")
    public ResponseEntity<Client> createV2(@RequestBody ClientModel.Request.Save clientForm) {
        final Client client = clientService.create(clientForm);
        return ResponseEntity.ok(client);
    }

    /**
     * Deprecated update that returns the service's updated entity unwrapped, while updateV2 below
     * wraps the result of the same call.
     */
    @ResponseBody
    @PutMapping(name = "更新client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}")
    @Deprecated
    public Client update(@PathVariable("clientId") String clientId, @RequestBody ClientModel.Request.Save clientForm) {
        return clientService.update(clientId, clientForm);
    }

    @AuthorizedDefinition(resources = "xforce:operation:client:save")
    @ResponseBody
    @PutMapping(name = "更新client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/v2/{clientId}")
    public ResponseEntity<Client> updateV2(@PathVariable("clientId") String clientId, @RequestBody ClientModel.Request.Save clientForm) {
        return ResponseEntity.ok(clientService.update(clientId, clientForm));
    }

    /**
     * Returns a fixed success message once the service call returns; a failure can reach the
     * caller only as an exception thrown from the service.
     */
    @AuthorizedDefinition(resources = "xforce:operation:client:save")
    @ResponseBody
    @DeleteMapping(name = "删除client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}")
    public ResponseEntity<String> delete(@PathVariable("clientId") String clientId) {
        clientService.delete(clientId);
        return ResponseEntity.ok("删除成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:client:save")
    @ApiOperation("client绑定用户信息")
    @ResponseBody
    @PostMapping(name = "clientId绑定用户ID", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/bind")
    public ResponseEntity<Client> bindUserId(@PathVariable("clientId") String clientId, @RequestParam(value = "userId", required = true) @Min(value = 1, message = "用户ID必须大于0") Long userId) {
        // userId is a required request parameter, and its Min annotation declares that it must be
        // at least 1; the response is the client the service returns after binding.
        return ResponseEntity.ok(clientService.bindUserId(clientId, userId));
    }

    @AuthorizedDefinition(resources = "xforce:operation:client:save")
    @ApiOperation("client解绑用户信息")
    @ResponseBody
    @PostMapping(name = "clientId解绑用户", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/unbind")
    public ResponseEntity<Client> unbindUserId(@PathVariable("clientId") String clientId) {
        // Removes the binding through the service and returns the client it gives back.
        return ResponseEntity.ok(clientService.unbindUserId(clientId));
    }

    @AuthorizedDefinition(resources = "xforce:operation:client:secret")
    @ApiOperation("查询client密钥")
    @Override
    public ResponseEntity<String> getSecret(String clientId) {
        // Reads the secret field from the entity found by clientId; access is declared with a
        // resource code separate from the one on the save operations.
        Client client = clientService.findByClientId(clientId);
        return ResponseEntity.ok(client.getSecret());
    }
}
