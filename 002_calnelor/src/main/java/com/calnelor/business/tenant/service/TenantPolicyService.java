/*
 * Stores and serves named policy strings per tenant, with tenant id 0 holding the platform
 * defaults. Reads go either through a JPA specification query, or through a customized DAO query
 * whose rows for the configured security names are turned into one composite "securityPolicy"
 * entry. Platform updates load the stored JSON into the strategy class named by the policy name,
 * merge the request into it, range-check it with checkPlatformPolicySettings and serialize it
 * back. Most write methods then publish a RefreshingStrategyCacheEvent carrying a random id and
 * call StrategyService.refresh; the platform strategy updates call only refresh, and the bulk
 * policies save does neither.
 */
package com.calnelor.business.tenant.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.config.TenantPolicyConfiguration;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantPolicyCustomizedDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.tenant.TenantPolicyDto;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.query.TenantPolicyQueryHelper;
import com.calnelor.security.strategy.event.RefreshingStrategyCacheEvent;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.security.strategy.model.CaptchaStrategy;
import com.calnelor.security.strategy.model.PasswordExpiredStrategy;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.PasswordRepetitionStrategy;
import com.calnelor.security.strategy.model.ResponseCookieStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.security.strategy.model.TwoFactorType;
import com.calnelor.security.strategy.service.StrategyService;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.utils.uuid.UUID;
import io.geewit.web.utils.JsonUtils;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Implements ApplicationEventPublisherAware, so Spring sets the event publisher through a callback
 * after the constructor has run.
 */
@Service
public class TenantPolicyService implements ApplicationEventPublisherAware {

    private final static Logger log = LoggerFactory.getLogger(TenantPolicyService.class);

    public static final String TENANT_GRADING_MANAGEMENT_ENABLED = "tenantGradingMgrEnabled";

    private final StrategyService strategyService;

    /**
     * Accepts host names of 3 to 255 characters in total, made of at least two dot-separated
     * labels, each 1 to 63 letters, digits or hyphens and starting with a letter or digit. For
     * example "a.bc" matches, while "localhost" (no dot) and "-a.com" (leading hyphen) do not.
     * Only the cookie domain check uses it.
     */
    private static final Pattern domainPattern = Pattern.compile("^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$");
    private final TenantPolicyDao tenantPolicyDao;
    private final TenantDao tenantDao;
    /**
     * Not final because it is set by setApplicationEventPublisher rather than the constructor; it
     * stays null until the container calls that method.
     */
    private ApplicationEventPublisher publisher;
    private final TenantPolicyCustomizedDao tenantPolicyCustomizedDao;
    /**
     * Supplies two lists of policy names: the security names, which are merged into the composite
     * entry and are the only names allowed for defaults, and the normal names.
     */
    private final TenantPolicyConfiguration tenantPolicyConfiguration;

    /**
     * Name given to the composite built by composeSecurityPolicy; no row is saved under it here.
     */
    private static final String SECURITY_POLICY = "securityPolicy";

    public TenantPolicyService(
        TenantPolicyDao tenantPolicyDao,
        TenantDao tenantDao,
        TenantPolicyConfiguration tenantPolicyConfiguration,
        TenantPolicyCustomizedDao tenantPolicyCustomizedDao,
        StrategyService strategyService) {
        this.tenantPolicyDao = tenantPolicyDao;
        this.tenantDao = tenantDao;
        this.tenantPolicyConfiguration = tenantPolicyConfiguration;
        this.tenantPolicyCustomizedDao = tenantPolicyCustomizedDao;
        this.strategyService = strategyService;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * 按租户id查询租户策略列表
     *
     * @param page
     * @param query
     * @return
     */
    public Page<TenantPolicy> page(TenantPolicyModel.Request.Query query, Pageable page) {
        // mergeSecurity is a Boolean, and null counts as false. The merged path passes the
        // configured security names to the customized DAO, and postQuery then replaces each
        // security row with its composite.
        if (query.getMergeSecurity() != null && query.getMergeSecurity()) {
            Page<TenantPolicy> policies = this.tenantPolicyCustomizedDao.pageTenantPolicy(query, page, tenantPolicyConfiguration.getSecurity());
            return postQuery(policies);
        } else {
            // The named entity graph makes the query fetch the associations it declares together
            // with the page.
            Specification<TenantPolicy> specification = TenantPolicyQueryHelper.querySpecification(query);
            Page<TenantPolicy> policies = this.tenantPolicyDao.findAll(
                specification,
                page,
                EntityGraphs.named("TenantPolicy.graph"));
            return policies;
        }
    }

    /**
     * 按租户id查询租户策略
     *
     * @param tenantId
     * @return
     */
    public Map<String, TenantPolicy> policies(long tenantId) {
        // Keys the result by policy name; Collectors.toMap throws IllegalStateException if two
        // rows share a name.
        List<TenantPolicy> policies = this.tenantPolicyDao.findByTenantId(tenantId);
        if (policies.isEmpty()) {
            // A tenant with no rows gets a one-entry map holding passwordLength = 8, built in
            // memory by TenantPolicy.ofDefault and not saved.
            return Stream.of(TenantPolicy.ofDefault("passwordLength", "8"))
                .collect(Collectors.toMap(TenantPolicy::getName, policy -> policy));
        }
        return policies.stream()
            .collect(Collectors.toMap(TenantPolicy::getName, policy -> policy));
    }

    /**
     * 保存租户策略
     *
     * @param tenantId
     * @param policies
     */
    @Transactional(rollbackFor = Exception.class)
    public void policies(long tenantId, TenantModel.Request.Policies policies) {
        // A null request or a null list leaves the tenant's policies untouched.
        if (policies == null || policies.getPolicies() == null) {
            log.info("policies == null, return null");
            return;
        }
        log.info("isOverwrite = {}", policies.isOverwrite());
        log.info("policies = " +
            policies.getPolicies().stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.joining(","))
        );
        // Loaded once before any write, because the list serves both to reuse rows by name and,
        // later, to pick the rows to delete.
        final List<TenantPolicy> existPolicies = this.tenantPolicyDao.findByTenantId(tenantId);
        log.info("exist tenant.policies.size = " + existPolicies.size());

        // Works as an upsert by name: when an existing row has the incoming name, that same entity
        // is changed and keeps its id, so saving updates it; otherwise a new row is inserted. Null
        // entries are skipped.
        Set<TenantPolicy> savingPolicies = policies.getPolicies().stream()
            .filter(Objects::nonNull)
            .map(policy -> {
                TenantPolicy tenantPolicy = existPolicies.stream()
                    .filter(p -> p.getName().equals(policy.getName()))
                    .findAny()
                    .orElseGet(TenantPolicy::new);
                tenantPolicy.setTenantId(tenantId);
                tenantPolicy.setName(policy.getName());
                tenantPolicy.setPolicy(policy.getPolicy());
                return tenantPolicy;
            })
            .collect(Collectors.toSet());
        this.tenantPolicyDao.saveAllAndFlush(savingPolicies);

        // In overwrite mode, existing rows whose names are absent from the request are deleted.
        // For example, existing {a, b, c} with request {a, d} updates a, inserts d and deletes b
        // and c. A failed delete is only logged, so the remaining deletes and the earlier save go
        // ahead.
        if (policies.isOverwrite()) {
            existPolicies.stream()
                .filter(Objects::nonNull)
                .filter(existPolicy ->
                    policies.getPolicies().stream()
                        .filter(Objects::nonNull)
                        .noneMatch(policy ->
                            policy.getName().equals(existPolicy.getName()))
                )
                .forEach(existPolicy -> {
                    try {
                        this.tenantPolicyDao.deleteById(existPolicy.getId());
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                });
        }
    }

    /**
     * 保存租户登录策略
     *
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicy save(TenantPolicyModel.Request.Save model) {
        // The name may be a comma-separated list. Each part must appear in either the security
        // list or the normal list, the tenant must exist, and none of the names may already exist
        // for that tenant.
        String policyName = model.getName();
        String[] names = policyName.split(",");
        Stream.of(names).forEach(name -> checkPolicyName(name, true));
        Tenant tenant = tenantDao.findById(model.getTenantId())
            .orElseThrow(() -> new InvalidParameterException("租户(id: " + model.getTenantId() + ")不存在！"));
        List<TenantPolicy> policies = this.tenantPolicyDao.findByTenantIdAndNames(tenant.getTenantId(), Arrays.asList(names));
        if (!CollectionUtils.isEmpty(policies)) {
            throw new InvalidParameterException("租户(id: " + model.getTenantId() + ")策略(name:" + model.getName() + ")已存在！");
        }

        // The random id marks this particular refresh in the published event.
        String refreshId = UUID.randomUUID().toString();
        log.info("onMessage with redis expire: " + refreshId);
        // With a single name, the request's policy text is stored unchanged as one row.
        if (names.length == 1) {
            TenantPolicy policy = new TenantPolicy();
            policy.setName(model.getName());
            policy.setPolicy(model.getPolicy());
            policy.setTenantId(model.getTenantId());
            tenantPolicyDao.saveAndFlush(policy);
            publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
            strategyService.refresh();
            return policy;
        } else {
            // With several names, the policy must be a JSON object keyed by those names, and each
            // key becomes its own row holding its value re-serialized as JSON. For example, name
            // "A,B" with {"A":{..},"B":{..}} saves rows A and B. A key that is not among the names
            // throws, and rollbackFor undoes the whole call. A listed name with no key is simply
            // not saved.
            JSONObject jsonObject = (JSONObject) JSONObject.parse(model.getPolicy());
            List<TenantPolicy> list = new ArrayList<>();
            jsonObject.forEach((k, v) -> {
                if (!Arrays.asList(names).contains(k)) {
                    throw new InvalidParameterException("租户(id: " + model.getTenantId() + ")策略(name:" + k + ")无效！");
                }
                TenantPolicy policy = new TenantPolicy();
                policy.setTenantId(model.getTenantId());
                policy.setPolicy(JSONObject.toJSONString(v));
                policy.setName(k);
                list.add(policy);
            });
            List<TenantPolicy> tl = tenantPolicyDao.saveAllAndFlush(list);

            // The returned object is a composite that is never saved: its name joins the saved
            // names with commas, and its policy is the original JSON with each key's value
            // replaced by the saved entity, now carrying its id.
            TenantPolicy tenantPolicy = new TenantPolicy();
            tenantPolicy.setTenantId(model.getTenantId());
            StringJoiner stringJoiner = new StringJoiner(",");
            tl.forEach(item -> {
                jsonObject.put(item.getName(), item);
                stringJoiner.add(item.getName());
            });
            tenantPolicy.setName(stringJoiner.toString());
            tenantPolicy.setPolicy(jsonObject.toJSONString());
            publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
            strategyService.refresh();
            return tenantPolicy;
        }

    }

    /**
     * 按id删除策略
     *
     * @param id
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(Long id) {
        // The row is removed first; the event and the strategy refresh come after it in the same
        // transaction.
        this.tenantPolicyDao.deleteById(id);
        String refreshId = UUID.randomUUID().toString();
        log.info("onMessage with redis expire: " + refreshId);
        publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
        strategyService.refresh();
    }

    /**
     * 根据id获取登陆策略详情
     *
     * @param id
     * @return
     */
    public TenantPolicy findById(long id, Boolean mergeSecurity) {
        // Returns null, not an exception, when no row has the id.
        TenantPolicy tenantPolicy = tenantPolicyDao.findById(id, EntityGraphs.named("TenantPolicy.graph"))
            .orElse(null);
        if (tenantPolicy == null) {
            return null;
        }
        // A composite is returned only when the row's name is a configured security name and
        // mergeSecurity is true. mergeSecurity must be non-null for such a row, because it is
        // unboxed after the name check.
        if (tenantPolicyConfiguration.getSecurity().stream()
            .anyMatch(policy -> policy.equals(tenantPolicy.getName()))
            && mergeSecurity) {
            return composeSecurityPolicy(tenantPolicy);
        }
        return tenantPolicy;
    }

    /**
     * 修改登陆策略
     *
     * @param update
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicy update(TenantPolicyModel.Request.Update update) {
        // Unlike updateSecurityPolicy, this method also lets the name change. A missing id throws
        // InvalidParameterException, which rolls back the transaction.
        String refreshId = UUID.randomUUID().toString();
        log.info("onMessage with redis expire: " + refreshId);
        publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));

        TenantPolicy policy = tenantPolicyDao
            .findById(update.getId())
            .orElseThrow(() -> new InvalidParameterException("策略ID不存在！"));
        // The entity was loaded in this transaction, so the setters change the managed instance;
        // saveAndFlush writes it and returns the stored instance.
        policy.setId(update.getId());
        policy.setName(update.getName());
        policy.setPolicy(update.getPolicy());

        this.strategyService.refresh();

        return tenantPolicyDao
            .saveAndFlush(policy);
    }

    private List<TenantPolicy> loadAllDefaultPolicyFromDb() {
        return this.tenantPolicyDao.findDefaultPolicy();
    }


    @Transactional(rollbackFor = Exception.class)
    public <T> TenantPolicy addDefaultPolicy(TenantPolicyModel.Request.BaseSecurityModel<T> request) {

        // The new name must not match any existing default row, and it must be a configured
        // security name (the all=false check). Any other name throws IllegalArgumentException.
        List<TenantPolicy> policies = loadAllDefaultPolicyFromDb();

        String policyName = request.getName();

        Optional<TenantPolicy> optionalPolicy = policies.stream()
            .filter(policy -> policy.getName().equals(policyName))
            .findAny();
        if (!optionalPolicy.isPresent()) {
            checkPolicyName(policyName, false);
        } else {
            throw new IllegalArgumentException(MessageFormat.format("租户策略{0}已经存在", policyName));
        }
        TenantPolicy policy = new TenantPolicy();
        policy.setName(policyName);
        // The request strategy is stored as JSON under tenant id 0, the id that marks a platform
        // default row.
        policy.setPolicy(JsonUtils.toJson(request.getStrategy()));
        policy.setTenantId(0L);
        policy = this.tenantPolicyDao.saveAndFlush(policy);

        String refreshId = UUID.randomUUID().toString();
        log.info("onMessage with redis expire: " + refreshId);
        publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
        strategyService.refresh();

        return policy;

    }

    @Transactional(rollbackFor = Exception.class)
    public List<TenantPolicy> batchAddDefaultPolicy(TenantPolicyModel.Request.SaveDefault request) {

        return null;

    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteSecurityPolicy(Long tenantId) {
        // Fails when the tenant does not exist. It deletes every row of that tenant whose name is
        // a configured security name; when there are none, it does nothing and publishes no event.
        this.tenantDao.findById(tenantId)
            .orElseThrow(() -> new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", tenantId)));
        List<TenantPolicy> policies = this.tenantPolicyDao.findTenantSecurityPolicy(tenantId, tenantPolicyConfiguration.getSecurity());
        if (!CollectionUtils.isEmpty(policies)) {

            String refreshId = UUID.randomUUID().toString();
            log.info("onMessage with redis expire: " + refreshId);
            publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
            this.tenantPolicyDao.deleteAll(policies);

            this.strategyService.refresh();
        }
    }

    /**
     * all=true accepts a name from either configured list; all=false accepts only security names.
     * A rejected name throws IllegalArgumentException, so callers use this as a guard before they
     * write.
     */
    private void checkPolicyName(String policyName, Boolean all) {

        Optional<String> defaultPolicyName = tenantPolicyConfiguration.getSecurity().stream()
            .filter(name -> name.equals(policyName))
            .findAny();

        Optional<String> normalPolicyName = tenantPolicyConfiguration.getNormal().stream()
            .filter(name -> name.equals(policyName))
            .findAny();
        if (all) {
            if (!defaultPolicyName.isPresent() && !normalPolicyName.isPresent()) {
                throw new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", policyName));
            }
        } else {
            if (!defaultPolicyName.isPresent()) {
                throw new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", policyName));
            }
        }

    }

    /**
     * Returns the page as it is when it is empty. Otherwise each row with a security name is
     * swapped for its composite, and the page is rebuilt with the same number, size and total.
     */
    private Page<TenantPolicy> postQuery(Page<TenantPolicy> page) {
        if (page.isEmpty() || page.getContent().isEmpty()) {
            return page;
        }
        final List<TenantPolicy> resultList = new ArrayList<>(page.getContent());
        // A swapped row is removed and its composite appended, so plain rows keep their order and
        // composites move to the end. For example, [X(security), Y, Z(security)] becomes [Y, X',
        // Z']. Each security row runs its own DAO query, and two security rows of one tenant give
        // two composites with the same policy text.
        page.getContent()
            .forEach(item -> {
                if (tenantPolicyConfiguration.getSecurity().contains(item.getName())) {
                    TenantPolicy policy = composeSecurityPolicy(item);
                    resultList.remove(item);
                    resultList.add(policy);
                }
            });
        return new PageImpl<>(resultList, PageRequest.of(page.getNumber(), page.getSize()), page.getTotalElements());

    }

    /**
     * The copy keeps the source row's properties, such as id and tenant id, but takes the
     * composite name. Its policy becomes a JSON array of all of that tenant's rows whose names are
     * configured security names.
     */
    private TenantPolicy composeSecurityPolicy(TenantPolicy tenantPolicy) {
        TenantPolicy policy = new TenantPolicy();
        BeanUtils.copyProperties(tenantPolicy, policy);
        policy.setName(SECURITY_POLICY);

        List<TenantPolicy> tenantSecurityPolicy = this.tenantPolicyDao.findTenantSecurityPolicy(tenantPolicy.getTenantId(),
            tenantPolicyConfiguration.getSecurity());
        // The tenant association is cleared on each fetched row so that it is not written into the
        // JSON.
        tenantSecurityPolicy.forEach(item -> item.setTenant(null));
        policy.setPolicy(JSONObject.toJSONString(tenantSecurityPolicy));

        return policy;
    }


    /**
     * 更新租户安全策略
     *
     * @param request
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateSecurityPolicy(List<TenantPolicyModel.Request.Update> request) {
        // Every item must exist and keep its stored name; only the policy text changes. Any
        // failing item throws before the save, so no item is written and the transaction rolls
        // back. An empty request does nothing.
        List<TenantPolicy> list = new ArrayList<>();
        request.forEach(item -> {
            String message = MessageFormat.format("租户策略ID{0}不存在", item.getId());
            TenantPolicy policy = tenantPolicyDao.findById(item.getId())
                .orElseThrow(() -> new IllegalArgumentException(message));
            if (!policy.getName().equals(item.getName())) {
                throw new IllegalArgumentException("策略名不可修改");
            }
            policy.setPolicy(item.getPolicy());
            list.add(policy);
        });
        if (!CollectionUtils.isEmpty(list)) {
            String refreshId = UUID.randomUUID().toString();
            log.info("onMessage with redis expire: " + refreshId);
            publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
            this.strategyService.refresh();
            this.tenantPolicyDao.saveAllAndFlush(list);
        }

    }

    @Transactional(rollbackFor = Exception.class)
    public <T> TenantPolicyDto updatePlatformPolicy(Long policyId,
        TenantPolicyModel.Request.BaseSecurityModel<T> request) {

        // Only platform rows (tenant id 0) can be updated; any other id, or one that is not found,
        // is reported as a missing policy.
        Optional<TenantPolicy> optionalPolicy = this.tenantPolicyDao.findById(policyId);
        if (optionalPolicy.isPresent()) {
            TenantPolicy policy = optionalPolicy.get();
            if (!policy.getTenantId().equals(0L)) {
                throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policyId));
            }
            try {
                // The policy name is used as a simple class name in the strategy model package,
                // and the stored JSON is read into that class. A name with no matching class is
                // reported as a missing policy.
                Class<?> clazz = Class.forName("com.calnelor.security.strategy.model." + policy.getName());
                Strategy<?> strategy = (Strategy<?>) JsonUtils.fromJson(policy.getPolicy(), clazz);
                // PasswordPatternStrategy keeps its settings as a nested JSON string in pattern,
                // so it is merged by handPasswordPatterStrategy. Other strategies turn the request
                // strategy into the same class through a JSON round trip, then copy its properties
                // onto the stored strategy.
                if (strategy instanceof PasswordPatternStrategy) {
                    handPasswordPatterStrategy((PasswordPatternStrategy) strategy, request.getStrategy());
                } else {
                    BeanUtils.copyProperties(JsonUtils.fromJson(JsonUtils.toJson(request.getStrategy()), clazz), strategy);
                }
                // Validation runs on the merged strategy, so an out-of-range value throws before
                // anything is written.
                checkPlatformPolicySettings(strategy);
                policy.setPolicy(JSONObject.toJSONString(strategy));
                this.tenantPolicyDao.saveAndFlush(policy);
                this.strategyService.refresh();
                return policy;
            } catch (ClassNotFoundException exception) {
                throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policyId));
            }
        } else {
            throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policyId));
        }

    }

    /**
     * 批量更新平台策略
     *
     * @param request
     */
    @Transactional(rollbackFor = Exception.class)
    public <T> List<? extends TenantPolicyDto> batchUpdateDefaultPolicy(
        List<TenantPolicyModel.Request.BaseSecurityModel<T>> request) {
        // Only request entries whose ids match a found row are applied; other entries are ignored
        // without error. One non-platform row in the batch rejects the whole call before any
        // merge.
        List<Long> ids = request.stream()
            .map(
                TenantPolicyModel.Request.BaseSecurityModel::getId
            ).collect(Collectors.toList());
        List<TenantPolicy> list = this.tenantPolicyDao.findByIds(ids);
        checkPlatformPolicy(list);
        // Each row is merged with the request entry that has its id and validated in turn. A
        // failure on any row throws, and the single saveAllAndFlush after the loop is never
        // reached, so no row is written.
        list.forEach(policy -> {
            try {
                Class<?> clazz = Class.forName("com.calnelor.security.strategy.model." + policy.getName());
                Strategy<?> strategy = (Strategy<?>) JsonUtils.fromJson(policy.getPolicy(), clazz);
                Optional<TenantPolicyModel.Request.BaseSecurityModel<T>> optionalPolicy = request.stream()
                    .filter(item -> item.getId().equals(policy.getId()))
                    .findFirst();
                if (optionalPolicy.isPresent()) {
                    if (strategy instanceof PasswordPatternStrategy) {
                        handPasswordPatterStrategy((PasswordPatternStrategy) strategy, optionalPolicy.get().getStrategy());
                    } else {
                        BeanUtils.copyProperties(JsonUtils.fromJson(JsonUtils.toJson(optionalPolicy.get().getStrategy()), clazz), strategy);
                    }
                    // As in the single-policy update, value ranges are validated before storing.
                    checkPlatformPolicySettings(strategy);
                    policy.setPolicy(JSONObject.toJSONString(strategy));
                } else {
                    // 如果没有找到匹配的设置id，报异常
                    throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policy.getId()));
                }
            } catch (ClassNotFoundException exception) {
                throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policy.getId()));
            }
        });
        this.tenantPolicyDao.saveAllAndFlush(list);
        this.strategyService.refresh();
        return list;
    }

    /**
     * 开启或禁用平台策略的状态
     *
     * @param policyId
     * @param enabled
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicyDto changePlatformPolicyStatus(Long policyId, Boolean enabled) {

        // The platform lookup decides which rows qualify; a missing row, or a name with no
        // strategy class, raises the same missing-policy error.
        Optional<TenantPolicy> optionalTenantPolicy = this.tenantPolicyDao.findPlatformPolicyById(policyId);
        if (optionalTenantPolicy.isPresent()) {
            TenantPolicy policy = optionalTenantPolicy.get();
            Class<?> clazz;
            try {
                clazz = Class.forName("com.calnelor.security.strategy.model." + policy.getName());
                // Only the enabled flag changes; the other stored settings are parsed and written
                // back as they were. A null enabled is passed to setEnabled as it stands.
                Strategy<?> strategy = (Strategy<?>) JSONObject.parseObject(policy.getPolicy(), clazz);
                strategy.setEnabled(enabled);
                policy.setPolicy(JSONObject.toJSONString(strategy));
                this.tenantPolicyDao.saveAndFlush(policy);
                this.strategyService.refresh();
                return policy;
            } catch (ClassNotFoundException exception) {
                throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policyId));
            }
        } else {
            throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policyId));
        }

    }

    /**
     * The request data is turned into the request-side PasswordPatternStrategy through a JSON
     * round trip, and the stored pattern string is parsed into a StrategyModel. The request's
     * pattern properties are copied onto that model, which is then serialized back into pattern. A
     * null request pattern or enabled flag leaves the stored value as it was, so partial updates
     * keep the current settings.
     */
    private <T> void handPasswordPatterStrategy(PasswordPatternStrategy strategy, T data) {
        final TenantPolicyModel.Request.PasswordPatternStrategy security = JsonUtils
            .fromJson(JsonUtils.toJson(data), TenantPolicyModel.Request.PasswordPatternStrategy.class);
        final PasswordPatternStrategy.StrategyModel model = JsonUtils.fromJson(strategy.getPattern(), PasswordPatternStrategy.StrategyModel.class);
        if (security.getPattern() != null) {
            BeanUtils.copyProperties(security.getPattern(), model);
            strategy.setPattern(JsonUtils.toJson(model));
        }
        if (security.getEnabled() != null) {
            strategy.setEnabled(security.getEnabled());
        }
    }

    /**
     * A null or empty list passes. Any row whose tenant id is not 0 throws, even though that row
     * exists.
     */
    private void checkPlatformPolicy(List<TenantPolicy> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        list.forEach(policy -> {
            if (!policy.getTenantId().equals(0L)) {
                throw new InvalidDataException(MessageFormat.format("租户策略ID{0}不存在", policy.getId()));
            }
        });
    }

    /**
     * Each strategy type is matched by instanceof, and a null field skips its check, so partial
     * settings pass. A null strategy passes.
     */
    private <T extends Strategy<T>> void checkPlatformPolicySettings(final Strategy<T> strategy) {
        if (strategy == null) {
            return;
        }
        if (strategy instanceof PasswordPatternStrategy) {
            String pattern = ((PasswordPatternStrategy) strategy).getPattern();
            if (pattern != null) {
                PasswordPatternStrategy.StrategyModel model = JsonUtils.fromJson(pattern, PasswordPatternStrategy.StrategyModel.class);
                assert model != null;
                // Password length must lie between 6 and 32, with the minimum no larger than the
                // maximum; for example, min 8 and max 6 is rejected.
                if (model.getMinLength() != null && model.getMinLength() < 6) {
                    throw new InvalidDataException("密码不能短于6个字符");
                }
                if (model.getMaxLength() != null && model.getMaxLength() > 32) {
                    throw new InvalidDataException("密码不能超过32个字符");
                }
                if (model.getMinLength() != null && model.getMaxLength() != null &&
                    model.getMinLength() > model.getMaxLength()) {
                    throw new InvalidDataException("密码最小长度不能大于密码最大长度");
                }
            }
        }
        if (strategy instanceof PasswordExpiredStrategy) {
            Integer expiredDays = ((PasswordExpiredStrategy) strategy).getExpireDays();
            Integer remindDays = ((PasswordExpiredStrategy) strategy).getExpireRemindDays();
            // Expiry days and reminder days must each lie between 0 and 9999. The reminder may not
            // exceed the expiry unless the expiry is 0: expiry 30 with reminder 45 is rejected,
            // while expiry 0 with reminder 45 passes. The reminder is checked only when an expiry
            // is set.
            if (expiredDays != null) {
                if (expiredDays < 0 || expiredDays > 9999) {
                    throw new InvalidDataException("密码有效期必须是大于等于0的整数，最大9999");
                }
                if (remindDays != null) {
                    if (remindDays < 0 || remindDays > 9999) {
                        throw new InvalidDataException("密码失效前提醒时间必须大于等于0的整数，最大9999");
                    }
                    if (remindDays > expiredDays && expiredDays != 0) {
                        throw new InvalidDataException("密码失效前提醒时间必须小于等于密码过期时间");
                    }
                }
            }

        }

        // The preferred type's name is passed to TwoFactorType.valueOf, and a name not defined
        // there is rejected as an invalid type.
        if (strategy instanceof TwoFactorStrategy && ((TwoFactorStrategy) strategy).getPreferType() != null) {
            String name = ((TwoFactorStrategy) strategy).getPreferType().name();

            try {
                TwoFactorType.valueOf(name);
            } catch (Exception exception) {
                throw new InvalidDataException("无效的二次认证类型");
            }
        }

        if (strategy instanceof ResponseCookieStrategy) {
            Integer maxAge = ((ResponseCookieStrategy) strategy).getMaxAge();
            String domain = ((ResponseCookieStrategy) strategy).getDomain();
            // The cookie max age must lie between 1 and 10, and a domain must match domainPattern.
            if ((maxAge != null) && (maxAge <= 0 || maxAge > 10)) {
                throw new InvalidDataException("无效的cookie失效时间");
            }
            if ((domain != null) && (!domainPattern.matcher(domain).matches())) {
                throw new InvalidDataException("无效的域名");
            }

        }
        if (strategy instanceof CaptchaStrategy) {
            Integer threshHold = ((CaptchaStrategy) strategy).getThreshold();
            // The captcha threshold must lie between 1 and 20.
            if (threshHold != null && (threshHold <= 0 || threshHold > 20)) {
                throw new InvalidDataException("密码错误次数只能是1~20的整数");
            }
        }
        if (strategy instanceof AccountLoginFailStrategy) {
            Integer threshold = ((AccountLoginFailStrategy) strategy).getThreshold();
            Integer timeout = ((AccountLoginFailStrategy) strategy).getTimeout();
            // The lock threshold must lie between 1 and 20 failures, and the timeout between 1 and
            // 1440.
            if (threshold != null && (threshold <= 0 || threshold > 20)) {
                throw new InvalidDataException("密码错误次数只能是1~20的整数");
            }
            if (timeout != null && (timeout <= 0 || timeout > 1440)) {
                throw new InvalidDataException("冻结时间只能是1~1440的整数");
            }
        }

        if (strategy instanceof PasswordRepetitionStrategy) {
            Integer repetition = ((PasswordRepetitionStrategy) strategy).getRepetition();
            // The repetition count must lie between 1 and 20.
            if (repetition != null && (repetition <= 0 || repetition > 20)) {
                throw new InvalidDataException("密码重复使用次数设置只能在1~20");
            }
        }

    }

}
