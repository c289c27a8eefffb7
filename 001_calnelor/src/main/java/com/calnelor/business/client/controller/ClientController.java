/*
 * Serves HTTP endpoints for clients: paging, listing, fetching, creating, updating, deleting,
 * binding or unbinding a user, and reading the secret. Each endpoint hands its work to
 * ClientSecretService. The deprecated routes return bare objects, while the v2 routes and the
 * interface methods wrap the same service results in ResponseEntity.ok. Create, v2 update, delete,
 * bind and unbind require xforce:operation:client:save, and getSecret requires
 * xforce:operation:client:secret.
 */
package com.calnelor.business.client.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.client.ClientApi;
import com.calnelor.api.model.ClientModel;
import com.calnelor.business.client.service.ClientSecretService;
import com.calnelor.domain.client.ClientDto;
import com.calnelor.entity.Client;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.core.utils.reflection.BeanUtils;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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

@Api(value = "client相关接口" ,tags = "client")
@Controller
public class ClientController implements ClientApi {

    /**
     * Set once through the constructor and shared by every endpoint, since the class keeps no
     * other state.
     */
    private final ClientSecretService clientService;

    public ClientController(ClientSecretService clientService) {
        this.clientService = clientService;
    }

    @ResponseBody
    @GetMapping(name = "client分页列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients")
    public ResponseEntity<Page<Client>> page(@SpringQueryMap ClientModel.Request.Query query, Pageable pageable) {
        // The query filters and the Pageable paging and sort are passed unchanged to findByQuery,
        // so this layer adds no defaults.
        Page<Client> result = clientService.findByQuery(query, pageable);
        return ResponseEntity.ok(result);
    }

    @ResponseBody
    @Deprecated
    @GetMapping(name = "client列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/list")
    public List<Client> list() {
        // Returns the same data as listV2, but as a bare list instead of wrapped in
        // ResponseEntity.
        return clientService.findAll();
    }

    @ResponseBody
    @GetMapping(name = "client列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/v2/list")
    public ResponseEntity<List<Client>> listV2() {
        return ResponseEntity.ok(clientService.findAll());
    }

    @ResponseBody
    @Deprecated
    @GetMapping(name = "获取client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}")
    public ClientDto get(@PathVariable("clientId") String clientId) {
        // get and getV2 both make the same findById call and differ only in declared return type
        // and wrapping.
        return clientService.findById(clientId);
    }

    /**
     * Unlike the other methods, this one carries no mapping annotation in this class.
     */
    public ResponseEntity<Client> getV2(@PathVariable("clientId") String clientId) {
        return ResponseEntity.ok(clientService.findById(clientId));
    }

    @Override
    public ResponseEntity<Client> check(String clientId, String secret) {

        // The outcome for a wrong id or secret is whatever findByClientIdAndSecret returns or
        // throws, because the controller wraps the result without checking it.
        Client result = clientService.findByClientIdAndSecret(clientId, secret);

        return ResponseEntity.ok(result);
    }

    @Deprecated
    @AuthorizedDefinition(resources = {
            "xforce:operation:client:save"
    })
    @ResponseBody
    @PostMapping(name = "新增client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients")
    public Client create(@RequestBody ClientDto clientForm) {
        Client client = new Client();
        // Copies DTO properties onto a fresh Client by name, so Client properties with no
        // same-named DTO property keep their default values.
        BeanUtils.copyProperties(clientForm, client);
        // The Client returned by create replaces the local one, so the response shows what the
        // service produced, not just what was posted.
        client = clientService.create(client);
        return client;
    }

    @AuthorizedDefinition(resources = {
            "xforce:operation:client:save"
    })
    @ResponseBody
    @PostMapping(name = "新增client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/v2")
    public ResponseEntity<Client> createV2(@RequestBody ClientDto clientForm) {
        Client client = new Client();
        BeanUtils.copyProperties(clientForm, client);
        client = clientService.create(client);
        return ResponseEntity.ok(client);
    }

    @Deprecated
    @ResponseBody
    @PutMapping(name = "更新client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}")
    public Client update(@PathVariable("clientId") String clientId, @RequestBody ClientDto clientForm) {
        Client client = new Client();
        // clientId is excluded from the copy, so the path variable, passed separately to update,
        // decides which client changes and any clientId in the body is ignored.
        BeanUtils.copyProperties(clientForm, client, "clientId");
        return clientService.update(clientId, client);
    }

    @AuthorizedDefinition(resources = {
            "xforce:operation:client:save"
    })
    @ResponseBody
    @PutMapping(name = "更新client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/v2/{clientId}")
    public ResponseEntity<Client> updateV2(@PathVariable("clientId") String clientId, @RequestBody ClientDto clientForm) {
        Client client = new Client();
        // Same copy-then-update step as the deprecated route, but wrapped in ResponseEntity and
        // guarded by the save resource.
        BeanUtils.copyProperties(clientForm, client, "clientId");
        return ResponseEntity.ok(clientService.update(clientId, client));
    }

    @AuthorizedDefinition(resources = {
            "xforce:operation:client:save"
    })
    @ResponseBody
    @DeleteMapping(name = "删除client", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}")
    public ResponseEntity<String> delete(@PathVariable("clientId") String clientId) {
        // The success text is fixed, so a failed delete can reach the caller only as an exception
        // from the service.
        clientService.delete(clientId);
        return ResponseEntity.ok("删除成功");
    }

    /**
     * 绑定用户信息
     */
    @AuthorizedDefinition(resources = {
            "xforce:operation:client:save"
    })
    @ApiOperation(value = "client绑定用户信息")
    @ResponseBody
    @PostMapping(name = "clientId绑定用户ID", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/bind")
    public ResponseEntity<Client> bindUserId(@PathVariable("clientId") String clientId,
                                             @RequestParam(value = "userId", required = true) @Min(value = 1, message = "用户ID必须大于0") Long userId) {
        // The bound Client returned by the service is sent back, so the caller sees its state
        // after binding.
        return ResponseEntity.ok(clientService.bindUserId(clientId, userId));
    }


    /**
     * 解除绑定用户信息
     */
    @AuthorizedDefinition(resources = {
            "xforce:operation:client:save"
    })
    @ApiOperation(value = "client解绑用户信息")
    @ResponseBody
    @PostMapping(name = "clientId解绑用户", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/unbind")
    public ResponseEntity<Client> unbindUserId(@PathVariable("clientId") String clientId) {
        // Unbinding takes only the client id, because a client holds at most the one user bound by
        // the route above.
        return ResponseEntity.ok(clientService.unbindUserId(clientId));
    }

    @AuthorizedDefinition(resources = {
            "xforce:operation:client:secret"
    })
    @ApiOperation(value = "查询client密钥")
    @Override
    public ResponseEntity<String> getSecret(String clientId) {
        // The whole Client is loaded, but only its secret string is returned, so the client's
        // other fields never reach this response.
        Client client = clientService.findById(clientId);
        return ResponseEntity.ok(client.getSecret());
    }
}
