/*
 * Keeps every tenant's strategy settings in memory, keyed by strategy class and then by tenant id.
 * On startup it scans the model package, parses each class's policy rows from the database and
 * caches the result. After expiry, the cache loader re-reads a class on its next access. Lookups
 * return one tenant's strategy or a map for several tenants. A refresh announces a new id both as
 * a local event and through the Redis-qualified publisher, and refreshCache rebuilds the whole
 * cache.
 */
package com.calnelor.security.strategy.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.event.publisher.MessagePublisher;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.event.RefreshingStrategyCacheEvent;
import com.calnelor.security.strategy.model.Strategy;

import io.geewit.core.utils.reflection.Reflections;
import io.geewit.utils.uuid.UUIDUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StrategyService implements ApplicationEventPublisherAware {

	private ApplicationEventPublisher publisher;

	private final MessagePublisher messagePublisher;

	private final TenantPolicyDao tenantPolicyDao;


	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * Canonical names of the strategy classes found by initCache. It is a set, so repeated
	 * refreshes do not add duplicates.
	 */
	private Set<String> strategies = new HashSet<>();

	public StrategyService(
			@Qualifier("refreshingStrategyRedisPublisher") MessagePublisher messagePublisher,
			TenantPolicyDao tenantPolicyDao,
			Environment environment) {
		this.messagePublisher = messagePublisher;
		this.tenantPolicyDao = tenantPolicyDao;

		// Lifetime in minutes, 30 when the property is absent. Entries expire that long after
		// being written and are then reloaded lazily through the loader below.
		long cacheTimeout = environment.getProperty("xforce.tenant.strategy.cache.time-live-minutes", Long.class, 30L);
		log.info("xforce.tenant.strategy.cache.time-live-minutes = {}", cacheTimeout);
		Duration cacheTimeoutMinutes = Duration.of(cacheTimeout, ChronoUnit.MINUTES);
		strategyCache = CacheBuilder.newBuilder()
				.expireAfterWrite(cacheTimeoutMinutes)
				.build(new CacheLoader<Class<? extends Strategy>, Map<Long, ? extends Strategy>>() {

					@Override
					@NotNull
					public Map<Long, ? extends Strategy> load(Class<? extends Strategy> clazz) {
						return loadStrategyMapFromDb(clazz);
					}

				});
	}
	public Set<String> getStrategies() {
		return this.strategies;
	}

	private final LoadingCache<Class<? extends Strategy>, Map<Long, ? extends Strategy>> strategyCache;

	public <S extends Strategy> S loadStrategy(Long tenantId, Class<S> clazz) {
		// A null tenant id is looked up as tenant 0, so callers without a tenant get whatever row
		// is stored under id 0.
		tenantId = ObjectUtils.defaultIfNull(tenantId, 0L);
		log.debug("StrategyService loadStrategy, tenantId = {}, class = {}", tenantId, clazz.getSimpleName());
		Map<Long, ? extends Strategy> tenantStrategyMap = strategyCache.getUnchecked(clazz);
		// The cast is unchecked. The result is null when the tenant has no row or its row failed
		// to parse.
		S strategy = (S) tenantStrategyMap.get(tenantId);
		log.debug("tenantStrategyMap.get({}) = {}", tenantId, strategy);
		if(strategy == null) {
			log.debug("cached strategy == null");
		}
		return strategy;
	}

	public <S extends Strategy<S>> Map<Long, S> loadStrategiesMap(LoginContext<? extends LoginRequest> loginContext, Class<S> clazz) {

		Set<Long> tenantIds = loginContext.getTenantIds();
		return loadStrategiesMap(tenantIds, clazz);

	}

	public <S extends Strategy<S>> Map<Long, S> loadStrategiesMap(Set<Long> tenantIds, Class<S> clazz) {

		// Returns null, not an empty map, for a missing or empty id set, so callers must
		// null-check.
		if (tenantIds == null || tenantIds.isEmpty()) {
			log.info("tenantIds == null || tenantIds.isEmpty, return null");
			return null;
		}

		log.debug("tenantIds = {}", tenantIds);

		Map<Long, ? extends Strategy> tenantStrategyMap = strategyCache.getUnchecked(clazz);
		Map<Long, S> strategyMap = new HashMap<>();

		// Tenants without a parsed strategy are left out, so the map can hold fewer entries than
		// the ids passed in. For example, ids {1,2} with only tenant 1 configured yield
		// {1=strategy}.
		tenantIds.forEach(tenantId -> {
			S strategy = (S) tenantStrategyMap.get(tenantId);
			log.debug("tenantStrategyMap.get({}) = {}", tenantId, strategy);

			if (strategy != null) {
				strategyMap.put(tenantId, strategy);
			}
		});

		return strategyMap;

	}

	private <S extends Strategy<S>> Map<Long, S> loadStrategyMapFromDb(Class<S> clazz) {
		String strategyName = clazz.getSimpleName();
		log.debug("StrategyService loadStrategyMapFromDb strategyName = {}", strategyName);

		List<TenantPolicy> policies =
				tenantPolicyDao.findByName(strategyName);

		Map<Long, S> tenantStrategyMap = new HashMap<>();

		// A row whose JSON fails to parse is logged by its id and skipped. If two rows share a
		// tenant id, the later one replaces the earlier in the map.
		for (TenantPolicy tenantPolicy : policies) {
			S strategy = null;
			if(tenantPolicy != null) {
				String policyValue = tenantPolicy.getPolicy();
				log.debug("policyName = {}, tenantId = {}, policyValue = {}",
						tenantPolicy.getName(), tenantPolicy.getTenantId(), policyValue);
				try {
					strategy = JSONObject.parseObject(policyValue, clazz);
					// Whatever parseDetail returns is the object cached, not the raw parsed bean.
					strategy = strategy.parseDetail();
				} catch (Exception e) {
					log.warn("租户策略配置有误(id:{})", tenantPolicy.getId());
				}
			}
			if(strategy != null) {
				tenantStrategyMap.put(tenantPolicy.getTenantId(), strategy);
			}
		}

		return tenantStrategyMap;
	}

	public List<? super Strategy> allStrategies() {
		List<TenantPolicy> defaultPolicy = findAllPlatformPolicy();
		List<? super Strategy> strategies = new ArrayList<>();
		defaultPolicy.forEach(item -> {
			try {
				// The row name must equal a class's simple name in the model package. Only a
				// missing class is caught and logged; a parse failure propagates out of this
				// method.
				Class<?> clazz = Class.forName("com.calnelor.security.strategy.model." + item.getName());
				Strategy<?> strategy = (Strategy<?>) JSONObject.parseObject(item.getPolicy(), clazz);
				strategies.add(strategy);
			} catch (ClassNotFoundException e) {
				log.error("load default strategy error:{}", e.getMessage());
			}
		});

		return strategies;
	}

	public List<TenantPolicy> findAllPlatformPolicy() {
		return tenantPolicyDao.findDefaultPolicy();
	}

	public String refresh() {
		log.info("execute refresh");
		final String refreshId = UUIDUtils.randomUUID();
		// The same id goes to local listeners and to the message publisher, so each receiver can
		// tie its work to this one request.
		publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
		messagePublisher.publish(refreshId);

		return refreshId;
	}

	public void refreshCache() {
		log.debug("refreshing cache");

		// Clears everything, then eagerly reloads every strategy class, so no class waits for lazy
		// loading afterwards.
		strategyCache.invalidateAll();
		initCache();
		log.debug("refresh cache successfully");
	}

	@PostConstruct
	public void init() {
		log.info("init");
		initCache();
	}

	private <S extends Strategy<S>> void initCache() {
		log.info("initCache");

		String packageName = "com.calnelor.security.strategy.model";
		Collection<Class<?>> classes = Reflections.getClassesByPackageName(packageName);

		log.info("Strategy.classes.size = {}", classes.size());

		for (Class<?> clazz : classes) {
			// Skips the Strategy type itself and keeps only its implementations.
			if (Strategy.class.isAssignableFrom(clazz) && !Objects.equals(Strategy.class, clazz)) {
				String className = clazz.getCanonicalName();
				log.debug("Strategy className = {}", className);
				strategies.add(className);

				Map<Long, S> map = loadStrategyMapFromDb((Class<S>) clazz);

				// Putting the map directly means the first lookup of this class is served from
				// memory instead of calling the loader.
				strategyCache.put((Class<S>) clazz, map);
			}
		}
	}
}
