/*
 * Serves tenant strategy endpoints: refreshing the strategy cache, listing all strategies, listing
 * the known password pattern ids, and resolving one password regex for a login name or a tenant
 * id. Both resolution endpoints reduce their input to a set of tenant ids and share
 * findPasswordPatternByTenantIds. That method loads each tenant's PasswordPatternStrategy, keeps
 * the greatest by compareTo, and maps its pattern id through PasswordPatternStrategy.PATTERN_MAP
 * to a regex. The pattern id is returned in the response message and the regex text in the body.
 */
package com.calnelor.security.strategy.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.entity.Tenant;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Validated
@Controller
public class StrategyController {
    private final StrategyService strategyService;
    private final AccountService accountService;
    private final TenantService tenantService;

    public StrategyController(StrategyService strategyService, AccountService accountService, TenantService tenantService) {
        this.strategyService = strategyService;
        this.accountService = accountService;
        this.tenantService = tenantService;
    }

    /**
     * 刷新租户策略
     */
    @AuthorizedDefinition(authorization = false)
    @ResponseBody
    @RequestMapping(
            name = "刷新租户策略缓存",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/strategies/refresh",
            method = RequestMethod.POST
    )
    public String refresh() {
        return strategyService.refresh();
    }

    /**
     * 获取所有租户策略
     *
     * @return 策略列表
     */
    @AuthorizedDefinition(authorization = false)
    @ResponseBody
    @RequestMapping(
            name = "默认租户策略列表",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/strategies",
            method = RequestMethod.GET
    )
    public ResponseEntity<List<? super Strategy>> strategies() {
        List<? super Strategy> strategies = strategyService.allStrategies();
        return ResponseEntity.ok(strategies);
    }

    /**
     * 获取密码策略正则
     *
     * @return 密码正则id列表
     */
    @AuthorizedDefinition(authentication = false, authorization = false)
    @ResponseBody
    @RequestMapping(
            name = "默认租户密码策略列表",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/strategies/password-patterns",
            method = RequestMethod.GET
    )
    public ResponseEntity<Set<String>> passwordPatterns() {
        // Returns only the keys of PATTERN_MAP, the ids callers may refer to, not the regexes
        // themselves.
        return ResponseEntity.ok(PasswordPatternStrategy.PATTERN_MAP.keySet());
    }

    /**
     * 获取密码策略正则
     *
     * @param loginName 登录账号
     * @return 密码正则
     */
    @AuthorizedDefinition(authentication = false, authorization = false)
    @ResponseBody
    @RequestMapping(
            name = "根据登录账号匹配最佳租户密码策略",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{loginName}/password-pattern",
            method = RequestMethod.GET
    )
    public ResponseEntity<String> findPasswordPatternByLoginName(@PathVariable("loginName")  @Valid @NotBlank String loginName) {
        // The login name is carried in the username field of a Login request, the form
        // accountService.findTenantIdsByLogin takes.
        AccountModel.Request.Login login = new AccountModel.Request.Login();
        login.setUsername(loginName);

        // 根据loginName找到所有的tenantId
        List<Long> tenantIds = accountService.findTenantIdsByLogin(login);
        // Copying into a HashSet drops duplicate tenant ids; an account with no tenants yields an
        // empty set.
        ResponseEntity<String> responseEntity = findPasswordPatternByTenantIds(new HashSet<>(tenantIds));
        return responseEntity;
    }

    /**
     * 获取密码策略正则
     *
     * @param tenantId 租户id
     * @return 密码正则
     */
    @AuthorizedDefinition(authorization = false)
    @ResponseBody
    @RequestMapping(
            name = "根据租户id匹配最佳租户密码策略",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/password-pattern",
            method = RequestMethod.GET
    )
    public ResponseEntity<String> findPasswordPatternByTenantId(@PathVariable("tenantId") @Valid @Min(1) long tenantId) {
        Tenant tenant = tenantService.findById(tenantId);
        // The helper receives an IllegalArgumentException for a tenant that is missing, has a null
        // status, or has a status other than 1.
        ObjectCheckAndExcuteUtils.docheckAndExcute(tenant,
                x -> Objects.nonNull(x) && Objects.nonNull(x.getStatus()) && x.getStatus() == 1,
                x -> x,
                new IllegalArgumentException("不存在的租户id:" + tenantId));
        Set<Long> tenantIds = Stream.of(tenantId).collect(Collectors.toSet());
        ResponseEntity<String> responseEntity = findPasswordPatternByTenantIds(tenantIds);
        return responseEntity;
    }


    private ResponseEntity<String> findPasswordPatternByTenantIds(Set<Long> tenantIds) {
        Map<Long, PasswordPatternStrategy> strategyMap = strategyService.loadStrategiesMap(tenantIds, PasswordPatternStrategy.class);

        // Starts from a fresh instance so that, when the map is null or empty, its default pattern
        // id is what gets resolved.
        PasswordPatternStrategy defaultStrategy = new PasswordPatternStrategy();
        if(strategyMap != null){
            // When several tenants apply, the strategy ordered highest by compareTo wins; e.g. for
            // tenants 3 and 7, whichever strategy compares greater supplies the pattern.
            strategyMap.values().stream().max(PasswordPatternStrategy::compareTo).ifPresent(strategy -> {
                // Copies the winning strategy's properties onto the default instance, so the later
                // code reads one object either way.
                BeanUtils.copyProperties(strategy, defaultStrategy);
            });
        }

        // PATTERN_MAP yields a pair whose right-hand value is the compiled regex; the integer side
        // is not used here.
        Pair<Integer, Pattern> pair = PasswordPatternStrategy.PATTERN_MAP.get(defaultStrategy.getPattern());
        // An id with no entry in PATTERN_MAP ends the request with IllegalArgumentException rather
        // than a response.
        if (pair == null) {
            throw new IllegalArgumentException("错误的参数");
        }
        ResponseEntity<String> responseEntity = ResponseEntity.ok(pair.getValue().pattern());
        // The message field carries the chosen pattern id, letting clients tell which named
        // pattern the body regex belongs to.
        responseEntity.setMessage(defaultStrategy.getPattern());
        return responseEntity;
    }
}
