/*
 * Manages tenant policy rows, each a name plus a policy string (usually JSON), including
 * platform-level rows stored under tenant id 0. Reads go to TenantPolicyDao, or to
 * TenantPolicyCustomizedDao when security policies are to be merged. A security policy is any row
 * whose name is in strategyService.getStrategies(); composeSecurityPolicy folds all of a tenant's
 * security rows into one synthetic "securityPolicy" record. Platform updates pick a Strategy
 * subclass by reflection from the row name, parse the stored JSON into it, merge the request into
 * it, check ranges in checkPlatformPolicySettings and serialize it back. Most writes end by
 * calling strategyService.refresh().
 */
package com.calnelor.business.tenant.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.constants.TenantPolicyConstants;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantPolicyCustomizedDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.mapstruct.TenantPolicyMapper;
import com.calnelor.query.TenantPolicyQueryHelper;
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
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantPolicyService {
    private static final Logger log = LoggerFactory.getLogger(TenantPolicyService.class);

    public static final String TENANT_GRADING_MANAGEMENT_ENABLED = "tenantGradingMgrEnabled";
    private final StrategyService strategyService;
    /**
     * Accepts host names of 3 to 255 characters made of at least two dot-separated labels, each
     * starting with a letter or digit and up to 63 characters long; "example.com" matches, while
     * "localhost" (no dot) and "-a.com" (leading hyphen) do not.
     */
    private static final Pattern domainPattern = Pattern.compile("^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$");

    private final TenantPolicyDao tenantPolicyDao;
    private final TenantDao tenantDao;

    private final TenantPolicyCustomizedDao tenantPolicyCustomizedDao;

    /**
     * Name given to merged security records by composeSecurityPolicy; checkPolicyName in "all"
     * mode also accepts any name ending with it, ignoring case.
     */
    private static final String SECURITY_POLICY = "securityPolicy";

    public TenantPolicyService(TenantPolicyDao tenantPolicyDao, TenantDao tenantDao, TenantPolicyCustomizedDao tenantPolicyCustomizedDao, StrategyService strategyService) {
        this.tenantPolicyDao = tenantPolicyDao;
        this.tenantDao = tenantDao;
        this.tenantPolicyCustomizedDao = tenantPolicyCustomizedDao;
        this.strategyService = strategyService;
    }

    /**
     * read all tenant policies.
     *
     * @param pageable page information
     * @return resource
     */
    public Page<TenantPolicy> page(TenantPolicyModel.Request.Query query, Pageable pageable) {
        // The Boolean may be null, and null counts as false. When it is true, the customized DAO
        // gets the strategy names and postQuery then merges each security row of the page.
        if (query.getMergeSecurity() != null && query.getMergeSecurity()) {
            Page<TenantPolicy> policies = tenantPolicyCustomizedDao.pageTenantPolicy(query, pageable, strategyService.getStrategies());
            return postQuery(policies);
        } else {
            // Plain path: the query becomes a JPA Specification and each returned entity is
            // enriched in place with its tenant data.
            Specification<TenantPolicy> specification = TenantPolicyQueryHelper.querySpecification(query);
            Page<TenantPolicy> policies = tenantPolicyDao.findAll(specification, pageable);
            /*tenantIds*/
            Set<Long> tenantIds = policies.getContent().stream()
                    .map(TenantPolicy::getTenantId)
                    .filter(tenantId -> tenantId != null && tenantId > 0)
                    .collect(Collectors.toSet());
            /*tenant list*/
            List<Tenant> tenants = tenantDao.findAllById(tenantIds);
            /*tenant map*/
            Map<Long, Tenant> tenantMap = tenants.stream().collect(Collectors.toMap(Tenant::getTenantId, Function.identity()));
            /*tenantCode tenantName*/
            policies.forEach(tenantPolicy -> {
                /*0 is always none yet*/
                if (tenantPolicy.getTenantId() != null
                        && tenantPolicy.getTenantId() > 0L) {
                    // Tenants come from the map built by a single findAllById call rather than
                    // from a lookup per row. Rows whose tenant is missing from the map are left
                    // without tenant fields.
                    Tenant tenant = tenantMap.get(tenantPolicy.getTenantId());
                    if (tenant != null) {
                        // Sets the entity reference and copies the code and name into their own
                        // fields, so the response carries both.
                        tenantPolicy.setTenant(tenant);
                        tenantPolicy.setTenantCode(tenant.getTenantCode());
                        tenantPolicy.setTenantName(tenant.getTenantName());
                    }
                }
            });
            // The same page object is returned, and its entities now hold the tenant fields set
            // above.
            return policies;
        }
    }

    /**
     * read all tenant policies by tenant's id.
     *
     * @param tenantId id of tenant
     * @return resource
     */
    public Map<String, TenantPolicy> policies(long tenantId) {
        // Builds a name-to-policy map for one tenant; if two rows share a name, the merge function
        // keeps the first one read.
        List<TenantPolicy> policies = tenantPolicyDao.findByTenantId(tenantId);
        if (policies.isEmpty()) {
            // When the tenant has no rows at all, a single synthetic passwordLength policy of "8"
            // is returned instead of an empty map; it is not saved.
            return Stream.of(TenantPolicy.ofDefault("passwordLength", "8"))
                    .collect(Collectors.toMap(TenantPolicy::getName, Function.identity(), (oldKey, newKey) -> oldKey));
        }
        // Same collector as above: on a duplicate name, the first entry wins.
        return policies.stream().collect(Collectors.toMap(TenantPolicy::getName, Function.identity(), (oldKey, newKey) -> oldKey));
    }

    /**
     * update policies by tenant's id.
     *
     * @param tenantId
     * @param policies not null
     */
    @Transactional(rollbackFor = Exception.class)
    public void policies(long tenantId, TenantModel.Request.Policies policies) {
        // A null request or a null policy list changes nothing.
        if (policies == null || policies.getPolicies() == null) {
            log.info("policies == null, return null");
            return;
        }
        log.info("isOverwrite = {}", policies.isOverwrite());
        log.info("policies = " + policies.getPolicies().stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // Existing rows are read once and matched to incoming entries by exact name.
        List<TenantPolicy> existPolicies = tenantPolicyDao.findByTenantId(tenantId);
        log.info("exist tenant.policies.size = " + existPolicies.size());
        final Set<TenantPolicy> savingPolicies = policies.getPolicies().stream().filter(Objects::nonNull)
                .map(policy -> {
                    // Reusing the existing entity of the same name makes saveAll update that row;
                    // only names with no match create new rows.
                    TenantPolicy tenantPolicy = existPolicies.stream()
                            .filter(p -> p.getName().equals(policy.getName()))
                            .findAny().orElseGet(TenantPolicy::new);
                    tenantPolicy.setTenantId(tenantId);
                    tenantPolicy.setName(policy.getName());
                    tenantPolicy.setPolicy(policy.getPolicy());
                    return tenantPolicy;
                }).collect(Collectors.toSet());
        // Saves happen before any deletion. With overwrite set, existing rows whose names are
        // absent from the request are then removed; for example, existing A and B with request A
        // and C updates A, inserts C and deletes B.
        tenantPolicyDao.saveAll(savingPolicies);
        if (policies.isOverwrite()) {
            existPolicies.stream().filter(Objects::nonNull).filter(
                    existPolicy -> policies.getPolicies().stream().filter(Objects::nonNull).noneMatch(policy -> policy.getName().equals(existPolicy.getName()))
            ).forEach(existPolicy -> {
                // A failed delete is logged and skipped, so the loop goes on to the remaining rows
                // and the saves already made are kept.
                try {
                    tenantPolicyDao.deleteById(existPolicy.getId());
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            });
        }
    }

    /**
     * save new tenant policy
     *
     * @param model tenant policy model
     * @return Tenant Policy
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicy save(TenantPolicyModel.Request.Save model) {
        String policyName = model.getName();
        // The name may be a comma-separated list such as "a,b"; each part is checked in "all" mode
        // before the database is touched.
        String[] names = policyName.split(",");
        Stream.of(names).forEach(name -> checkPolicyName(name, true));

        @SuppressWarnings({"Java8OptionalUsage", "RedundantSuppression"})
        Tenant tenant = tenantDao.findById(model.getTenantId()).orElseThrow(() -> new InvalidParameterException("租户(id: " + model.getTenantId() + ")不存在！"));
        // If any listed name already exists for the tenant, the whole request is rejected and
        // nothing is saved.
        List<TenantPolicy> policies = tenantPolicyDao.findByTenantIdAndNames(tenant.getTenantId(), Arrays.asList(names));
        if (CollectionUtils.isNotEmpty(policies)) {
            throw new InvalidParameterException("租户(id: " + model.getTenantId() + ")策略(name:" + model.getName() + ")已存在！");
        } else {
            String refreshId = UUID.randomUUID().toString();
            log.info("onMessage with redis expire: " + refreshId);
            // With one name, the policy string is stored exactly as given.
            if (names.length == 1) {
                TenantPolicy policy = new TenantPolicy();
                policy.setName(model.getName());
                policy.setPolicy(model.getPolicy());
                policy.setTenantId(model.getTenantId());
                tenantPolicyDao.saveAndFlush(policy);
                strategyService.refresh();
                return policy;
            } else {
                // With several names, the policy must be a JSON object keyed by policy name. Each
                // key must be one of the listed names, or an IllegalArgumentException ends the
                // request. Each value becomes its own row, serialized separately. A listed name
                // with no key in the JSON produces no row.
                JSONObject jsonObject = (JSONObject) JSONObject.parse(model.getPolicy());
                List<TenantPolicy> list = new ArrayList<>();
                jsonObject.forEach((key, value) -> {
                    if (!Arrays.asList(names).contains(key)) {
                        throw new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", key));
                    }
                    TenantPolicy policy = new TenantPolicy();
                    policy.setTenantId(model.getTenantId());
                    policy.setPolicy(JSONObject.toJSONString(value));
                    policy.setName(key);
                    list.add(policy);
                });
                // After the save, each JSON value is replaced by its saved entity and the saved
                // names are joined with commas. For names "A,B" and policy {"A":{..},"B":{..}},
                // two rows are stored and the unsaved result carries the name "A,B" and both
                // entities as its JSON.
                List<TenantPolicy> tenantPolicies = tenantPolicyDao.saveAll(list);
                TenantPolicy tenantPolicy = new TenantPolicy();
                tenantPolicy.setTenantId(model.getTenantId());
                StringJoiner stringJoiner = new StringJoiner(",");
                tenantPolicies.forEach(item -> {
                    jsonObject.put(item.getName(), item);
                    stringJoiner.add(item.getName());
                });
                tenantPolicy.setName(stringJoiner.toString());
                tenantPolicy.setPolicy(jsonObject.toJSONString());
                strategyService.refresh();
                return tenantPolicy;
            }
        }
    }

    /**
     * delete tenant policy
     *
     * @param id
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(Long id) {
        // Deletes the row and then refreshes the strategy service.
        tenantPolicyDao.deleteById(id);
        String refreshId = UUID.randomUUID().toString();
        log.info("onMessage with redis expire: " + refreshId);
        strategyService.refresh();
    }

    /**
     * get tenant policy by id
     *
     * @param id
     * @return
     */
    public TenantPolicy findById(long id, Boolean mergeSecurity) {
        // Loads through the named entity graph so that the tenant is available for the code and
        // name copied below; an unknown id yields null.
        TenantPolicy tenantPolicy = tenantPolicyDao.findById(id, EntityGraphs.named("TenantPolicy.graph")).orElse(null);
        if (tenantPolicy == null) {
            return null;
        }
        Tenant tenant = tenantPolicy.getTenant();
        if (tenant != null) {
            tenantPolicy.setTenantCode(tenant.getTenantCode());
            tenantPolicy.setTenantName(tenant.getTenantName());
        }
        // A merged record is returned only when the row's name is a strategy name and
        // mergeSecurity is true; otherwise the single row is returned.
        if (strategyService.getStrategies().stream().anyMatch(policy -> policy.equals(tenantPolicy.getName())) && mergeSecurity) {
            return composeSecurityPolicy(tenantPolicy);
        }
        return tenantPolicy;
    }

    /**
     * update tenant policy
     *
     * @param update
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicy update(TenantPolicyModel.Request.Update update) {
        // Name and policy are replaced wholesale, and the tenant id of the loaded row is kept. An
        // unknown id throws InvalidParameterException.
        String refreshId = UUID.randomUUID().toString();
        log.info("onMessage with redis expire: " + refreshId);
        @SuppressWarnings("Java8OptionalUsage")
        TenantPolicy policy = tenantPolicyDao.findById(update.getId()).orElseThrow(() ->
                new InvalidParameterException("策略ID不存在！"));
        policy.setId(update.getId());
        policy.setName(update.getName());
        policy.setPolicy(update.getPolicy());
        strategyService.refresh();
        return tenantPolicyDao.saveAndFlush(policy);
    }

    /**
     * 查询默认策略
     *
     * @return
     */
    private List<TenantPolicy> loadAllDefaultPolicyFromDb() {
        // addDefaultPolicy checks this result to reject a name that already exists among the
        // default policies.
        return this.tenantPolicyDao.findDefaultPolicy();
    }


    /**
     * 添加单条默认策略
     *
     * @param request
     * @param <T>
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public <T> TenantPolicy addDefaultPolicy(TenantPolicyModel.Request.BaseSecurityModel<T> request) {
        // Rejects a name already present among the defaults, then requires that it match a
        // strategy name (non-"all" mode) before saving.
        List<TenantPolicy> policies = loadAllDefaultPolicyFromDb();
        String policyName = request.getName();
        Optional<TenantPolicy> optionalPolicy = policies.stream().filter(policy -> policy.getName().equals(policyName)).findAny();
        if (optionalPolicy.isPresent()) {
            throw new IllegalArgumentException(MessageFormat.format("租户策略{0}已经存在", policyName));
        }

        checkPolicyName(policyName, false);

        TenantPolicy policy = new TenantPolicy();
        policy.setName(policyName);
        // The strategy object is stored as JSON. Tenant id 0 marks the row as a platform policy,
        // which updatePlatformPolicy and checkPlatformPolicy require.
        policy.setPolicy(JsonUtils.toJson(request.getStrategy()));
        policy.setTenantId(0L);
        policy = tenantPolicyDao.saveAndFlush(policy);
        strategyService.refresh();

        return policy;

    }

    /**
     * 批量添加租户策略
     *
     * @param request
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public List<TenantPolicy> batchAddDefaultPolicy(TenantPolicyModel.Request.SaveDefault request) {
        return null;
    }

    /**
     * 删除租户安全策略
     * 1、传递租户id查找租户
     * 2、校验该租户是否存在策略，若存在则删除，若不存在则直接返回。
     *
     * @param tenantId 租户id
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteSecurityPolicy(Long tenantId) {
        // The tenant must exist. Only its rows whose names are strategy names are deleted, and the
        // refresh runs only when at least one row was removed.
        tenantDao.findById(tenantId).orElseThrow(
                () -> new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", tenantId)));
        List<TenantPolicy> policies = tenantPolicyDao.findTenantSecurityPolicy(tenantId, strategyService.getStrategies());
        if (!CollectionUtils.isEmpty(policies)) {
            tenantPolicyDao.deleteAll(policies);
            strategyService.refresh();
        }
    }

    /**
     * 校验租户策略是否存在
     *
     * @param policyName 租户策略名称
     */
    private void checkPolicyName(String policyName, Boolean all) {
        // Matching is by suffix, ignoring case: the given name passes if some strategy name ends
        // with it, so for a strategy name "xyzAbc" both "abc" and "ABC" pass.
        Optional<String> defaultPolicyName = strategyService.getStrategies().stream()
                .filter(name -> StringUtils.endsWithIgnoreCase(name, policyName))
                .findAny();

        // The same suffix test is run against the TenantPolicyConstants.NORMAL names.
        Optional<String> normalPolicyName = TenantPolicyConstants.NORMAL.stream()
                .filter(name -> StringUtils.endsWithIgnoreCase(name, policyName))
                .findAny();

        // In "all" mode, strategy names, NORMAL names and names ending in securityPolicy are all
        // accepted; otherwise only strategy names are accepted. Both failures throw
        // IllegalArgumentException.
        if (all) {
            if (!defaultPolicyName.isPresent() && !normalPolicyName.isPresent()
                    && !StringUtils.endsWithIgnoreCase(policyName, SECURITY_POLICY)) {
                throw new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", policyName));
            }
        } else {
            if (!defaultPolicyName.isPresent()) {
                throw new IllegalArgumentException(MessageFormat.format("无效的租户策略{0}", policyName));
            }
        }
    }

    /**
     * 后处理，组合安全策略
     *
     * @param page 分页查询实体
     * @return 处理后的分页实体
     */
    private Page<TenantPolicy> postQuery(Page<TenantPolicy> page) {
        // An empty page is returned as it is.
        if (page.isEmpty() || page.getContent().isEmpty()) {
            return page;
        }

        // A copy is edited while the original content is iterated. Merged items are removed and
        // appended at the end, so the order changes: [A, S, B] with S a strategy name becomes [A,
        // B, merged S].
        List<TenantPolicy> resultList = new ArrayList<>(page.getContent());

        page.getContent().forEach(item -> {
            if (strategyService.getStrategies().contains(item.getName())) {
                TenantPolicy policy = composeSecurityPolicy(item);
                resultList.remove(item);
                resultList.add(policy);
            }
        });

        // Rebuilt with the original page number, size and total count; PageRequest.of is called
        // without a Sort, so the original sort is not carried over.
        return new PageImpl(resultList, PageRequest.of(page.getNumber(), page.getSize()), page.getTotalElements());

    }

    /**
     * 组合安全策略
     * 需要查询数据库中的该租户所有安全策略
     *
     * @param tenantPolicy 租户
     * @return 返回组合安全策略的结果
     */
    private TenantPolicy composeSecurityPolicy(TenantPolicy tenantPolicy) {
        // Works on a mapper copy, so the passed entity keeps its own name and policy. The copy's
        // policy becomes a JSON array of all the tenant's security rows, each with its tenant set
        // to null so that no nested tenant is serialized.
        TenantPolicy policy = TenantPolicyMapper.INSTANCE.copy(tenantPolicy);
        policy.setName(SECURITY_POLICY);
        List<TenantPolicy> tenantSecurityPolicy = tenantPolicyDao
                .findTenantSecurityPolicy(tenantPolicy.getTenantId(), strategyService.getStrategies());
        tenantSecurityPolicy.forEach(item -> item.setTenant(null));
        policy.setPolicy(JSONObject.toJSONString(tenantSecurityPolicy));
        return policy;
    }


    /**
     * 更新租户安全策略
     *
     * @param request 更新租户策略的参数
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateSecurityPolicy(List<TenantPolicyModel.Request.Update> request) {
        // Each id must exist and its name must stay the same. Any failure throws before saveAll,
        // so either all entries are saved or none are; the refresh runs only when the list is not
        // empty.
        List<TenantPolicy> list = new ArrayList<>();
        request.forEach(item -> {
            String message = MessageFormat.format("租户策略{0}不存在", item.getId());
            @SuppressWarnings({"Java8OptionalUsage", "RedundantSuppression"})
            TenantPolicy policy = tenantPolicyDao.findById(item.getId()).orElseThrow(
                    () -> new IllegalArgumentException(message));
            if (!policy.getName().equals(item.getName())) {
                throw new IllegalArgumentException("策略名不可修改");
            }
            policy.setPolicy(item.getPolicy());
            list.add(policy);
        });
        if (CollectionUtils.isNotEmpty(list)) {
            tenantPolicyDao.saveAll(list);
            strategyService.refresh();
        }
    }

    /**
     * 修改租户策略
     *
     * @param policyId 租户策略id
     * @param request  请求对象
     * @return 租户策略对象
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicy updatePlatformPolicy(Long policyId, TenantPolicyModel.Request.BaseSecurityModel<?> request) {
        // Only an existing row with tenant id 0 can be changed; a missing row, a tenant row or an
        // unknown class all produce the same "does not exist" InvalidDataException.
        Optional<TenantPolicy> optionalPolicy = this.tenantPolicyDao.findById(policyId);
        if (optionalPolicy.isPresent()) {
            TenantPolicy policy = optionalPolicy.get();
            if (!policy.getTenantId().equals(0L)) {
                throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policyId));
            }
            try {
                // The row name is taken as a simple class name in the strategy model package, and
                // its stored JSON is parsed into that class.
                Class<?> clazz = Class.forName("com.calnelor.security.strategy.model." + policy.getName());
                Strategy<?> strategy = (Strategy<?>) JsonUtils.fromJson(policy.getPolicy(), clazz);
                // Password pattern strategies keep their settings as a nested JSON string, so they
                // are merged field by field; any other strategy has the request converted to its
                // class and its properties copied onto the stored object.
                if (strategy instanceof PasswordPatternStrategy) {
                    handPasswordPatterStrategy((PasswordPatternStrategy) strategy, request.getStrategy());
                } else {
                    BeanUtils.copyProperties(JsonUtils.fromJson(JsonUtils.toJson(request.getStrategy()), clazz), strategy);
                }
                // The values are checked after the merge, so stored and requested values are
                // validated together before anything is saved.
                checkPlatformPolicySettings(strategy);
                policy.setPolicy(JSONObject.toJSONString(strategy));

                this.tenantPolicyDao.saveAndFlush(policy);
                strategyService.refresh();

                return policy;
            } catch (ClassNotFoundException exception) {
                throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policyId));
            }
        } else {
            throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policyId));
        }
    }

    /**
     * 批量修改租户策略
     *
     * @param request 请求参数（包含id）
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public List<TenantPolicy> batchUpdateDefaultPolicy(List<TenantPolicyModel.Request.BaseSecurityModel<?>> request) {
        // All policies are loaded by the request ids, and checkPlatformPolicy rejects the batch if
        // any row has a tenant id other than 0. Each loaded row is then matched to its request
        // entry by id, merged and validated. Any exception stops the loop before saveAll, so the
        // batch is saved only as a whole.
        List<Long> ids = request.stream().map(TenantPolicyModel.Request.BaseSecurityModel::getId).collect(Collectors.toList());
        List<TenantPolicy> list = this.tenantPolicyDao.findByIds(ids);
        checkPlatformPolicy(list);

        list.forEach(policy -> {
            try {
                Class<?> clazz = Class.forName("com.calnelor.security.strategy.model." + policy.getName());
                Strategy strategy = (Strategy) JsonUtils.fromJson(policy.getPolicy(), clazz);
                Optional<TenantPolicyModel.Request.BaseSecurityModel<?>> optionalPolicy = request.stream().filter(item -> item.getId().equals(policy.getId())).findFirst();
                if (optionalPolicy.isPresent()) {
                    if (strategy instanceof PasswordPatternStrategy) {
                        handPasswordPatterStrategy((PasswordPatternStrategy) strategy, optionalPolicy.get().getStrategy());
                    } else {
                        BeanUtils.copyProperties(JsonUtils.fromJson(JsonUtils.toJson(optionalPolicy.get().getStrategy()), clazz), strategy);
                    }
                } else {
                    throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policy.getId()));
                }
                checkPlatformPolicySettings(strategy);
                policy.setPolicy(JSONObject.toJSONString(strategy));
            } catch (ClassNotFoundException exception) {
                throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policy.getId()));
            }
        });

        this.tenantPolicyDao.saveAll(list);
        strategyService.refresh();

        return list;
    }

    /**
     * 启用、禁用平台策略
     *
     * @param policyId
     * @param enabled
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantPolicy changePlatformPolicyStatus(Long policyId, Boolean enabled) {
        // Only the enabled flag changes; the stored JSON is parsed into the class named by the row
        // and written back with the new flag.
        final Optional<TenantPolicy> optionalPolicy = this.tenantPolicyDao.findPlatformPolicyById(policyId);
        if (optionalPolicy.isPresent()) {
            TenantPolicy policy = optionalPolicy.get();
            try {
                Class<?> clazz = Class.forName("com.calnelor.security.strategy.model." + policy.getName());
                Strategy<?> strategy = (Strategy<?>) JSONObject.parseObject(policy.getPolicy(), clazz);
                strategy.setEnabled(enabled);
                policy.setPolicy(JSONObject.toJSONString(strategy));

                this.tenantPolicyDao.saveAndFlush(policy);
                strategyService.refresh();

                return policy;
            } catch (ClassNotFoundException exception) {
                throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policyId));
            }
        } else {
            throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policyId));
        }
    }

    /**
     * 修改密码策略
     *
     * @param strategy
     * @param data
     * @param <T>
     */
    private <T> void handPasswordPatterStrategy(PasswordPatternStrategy strategy, T data) {
        // The request is converted to the password-pattern model. A non-null pattern is copied
        // onto the stored pattern model, which is then serialized back into the strategy's pattern
        // string. The enabled flag changes only when it is sent.
        TenantPolicyModel.Model.PasswordPatternStrategy security = JsonUtils.fromJson(JsonUtils.toJson(data), TenantPolicyModel.Model.PasswordPatternStrategy.class);
        PasswordPatternStrategy.StrategyModel model = JsonUtils.fromJson(strategy.getPattern(), PasswordPatternStrategy.StrategyModel.class);
        if (security.getPattern() != null) {
            BeanUtils.copyProperties(security.getPattern(), model);
            strategy.setPattern(JsonUtils.toJson(model));
        }
        if (security.getEnabled() != null) {
            strategy.setEnabled(security.getEnabled());
        }
    }

    /**
     * 校验平台安全策略
     *
     * @param list
     */
    private void checkPlatformPolicy(List<TenantPolicy> list) {
        // An empty or null list passes; otherwise the first row with a non-zero tenant id throws.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        list.forEach(policy -> {
            if (!policy.getTenantId().equals(0L)) {
                throw new InvalidDataException(MessageFormat.format("租户策略{0}不存在", policy.getId()));
            }
        });
    }

    /**
     * 校验平台安全策略设置值
     *
     * @param strategy
     * @param <T>
     */
    private <T extends Strategy<T>> void checkPlatformPolicySettings(Strategy<T> strategy) {
        // Each strategy type has its own range checks, and a null field skips its check.
        if (strategy == null) {
            return;
        }
        if (strategy instanceof PasswordPatternStrategy) {
            String pattern = ((PasswordPatternStrategy) strategy).getPattern();
            if (pattern != null) {
                PasswordPatternStrategy.StrategyModel model = JsonUtils.fromJson(
                        pattern, PasswordPatternStrategy.StrategyModel.class);
                assert model != null;
                // The minimum length must be at least 6, the maximum at most 32, and the minimum
                // no greater than the maximum; for example, min 8 with max 6 fails.
                if (model.getMinLength() != null && model.getMinLength() < 6) {
                    throw new InvalidDataException("密码不能短于6个字符");
                }
                if (model.getMaxLength() != null && model.getMaxLength() > 32) {
                    throw new InvalidDataException("密码不能超过32个字符");
                }
                if (model.getMinLength() != null && model.getMaxLength() != null) {
                    if (model.getMinLength() > model.getMaxLength()) {
                        throw new InvalidDataException("密码最小长度不能大于密码最大长度");
                    }
                }
            }
        }
        if (strategy instanceof PasswordExpiredStrategy) {
            Integer expiredDays = ((PasswordExpiredStrategy) strategy).getExpireDays();
            Integer remindDays = ((PasswordExpiredStrategy) strategy).getExpireRemindDays();
            // Both values must be within 0 to 9999, and reminder days are checked only when expiry
            // days are set. The reminder may not exceed the expiry unless the expiry is 0: expiry
            // 30 with reminder 45 fails, while expiry 0 with reminder 45 passes.
            if (expiredDays != null) {
                if (expiredDays < 0 || expiredDays > 9999) {
                    throw new InvalidDataException("密码有效期必须是大于等于0的整数，最大9999");
                }
                if (remindDays != null) {
                    if (remindDays < 0 || remindDays > 9999) {
                        throw new InvalidDataException("密码失效前提醒时间必须大于等于0的整数，最大9999");
                    }
                    if ((remindDays > expiredDays) && (expiredDays != 0)) {
                        throw new InvalidDataException("密码失效前提醒时间必须小于等于密码过期时间");
                    }
                }
            }
        }
        if (strategy instanceof TwoFactorStrategy
                && ((TwoFactorStrategy) strategy).getPreferType() != null) {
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
            // The cookie max age must be 1 to 10, and the domain must match domainPattern.
            if (maxAge != null && (maxAge <= 0 || maxAge > 10)) {
                throw new InvalidDataException("无效的cookie失效时间");
            }
            if (domain != null && !domainPattern.matcher(domain).matches()) {
                throw new InvalidDataException("无效的域名");
            }
        }
        if (strategy instanceof CaptchaStrategy) {
            Integer threshHold = ((CaptchaStrategy) strategy).getThreshold();
            // The captcha threshold must be 1 to 20.
            if (threshHold != null && (threshHold <= 0 || threshHold > 20)) {
                throw new InvalidDataException("密码错误次数只能是1~20的整数");
            }
        }
        if (strategy instanceof AccountLoginFailStrategy) {
            Integer threshold = ((AccountLoginFailStrategy) strategy).getThreshold();
            Integer timeout = ((AccountLoginFailStrategy) strategy).getTimeout();
            if (threshold != null && (threshold <= 0 || threshold > 20)) {
                throw new InvalidDataException("密码错误次数只能是1~20的整数");
            }
            // The failure threshold must be 1 to 20, and the lock timeout 1 to 1440 (24 * 60).
            if (timeout != null && (timeout <= 0 || timeout > 24 * 60)) {
                throw new InvalidDataException("冻结时间只能是1~1440的整数");
            }
        }
        if (strategy instanceof PasswordRepetitionStrategy) {
            Integer repetition = ((PasswordRepetitionStrategy) strategy).getRepetition();
            // The repetition count must be 1 to 20.
            if (repetition != null && (repetition <= 0 || repetition > 20)) {
                throw new InvalidDataException("密码重复使用次数设置只能在1~20");
            }
        }
    }

}
