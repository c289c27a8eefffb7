/*
 * Manages App rows through AppDao: paging by a caller's Specification or by query fields, listing,
 * creating, updating, changing status and deleting, plus the ids of the apps where the current
 * user holds resources. Update, status change and delete first load the row through findById, so
 * an unknown id fails with IllegalArgumentException before anything is written. Each write runs in
 * a transaction rolled back on any exception and uses saveAndFlush, so the SQL is sent before the
 * method returns.
 */
package com.calnelor.business.app.service;

import com.calnelor.api.model.AppModel;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.AppDao;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.App;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 应用
 */
@Service
public class AppService {

    private static final Logger log = LoggerFactory.getLogger(AppService.class);

    private final AppDao appDao;

    private final UserService userService;

    public AppService(AppDao appDao, UserService userService) {
        this.appDao = appDao;
        this.userService = userService;
    }

    /**
     * Passes the caller's specification through unchanged; querySpecification is not applied here.
     */
    public Page<App> page(Specification<App> specification, Pageable pageable) {
        return appDao.findAll(specification, pageable);
    }

    /**
     * A null query or one with no usable fields matches every app.
     */
    public Page<App> page(AppModel.Request.Query query, Pageable pageable) {
        return appDao.findAll(querySpecification(query), pageable);
    }

    public List<App> list() {
        return appDao.findAll();
    }

    @Transactional(rollbackFor = Exception.class)
    public App create(AppModel.Request.Save model) {
        App entity = new App();
        BeanUtils.copyProperties(model, entity);
        // Cleared after copying, so an appId carried in the model is not used and saving inserts a
        // new row.
        entity.setAppId(null);
        if (entity.getStatus() == null) {
            entity.setStatus(1);
        }
        // One Date object for both times, so a new app's create and update times are equal.
        Date now = new Date();
        entity.setCreateTime(now);
        entity.setUpdateTime(now);
        return appDao.saveAndFlush(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    public App update(long appId, AppModel.Request.Save model) {
        App existEntity = this.findById(appId);
        BeanUtils.copyProperties(model, existEntity);
        // Set back after copying, so an appId in the model cannot move the update onto another
        // row.
        existEntity.setAppId(appId);
        existEntity.setUpdateTime(new Date());
        return appDao.saveAndFlush(existEntity);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long appId, int status) {
        App existEntity = this.findById(appId);
        existEntity.setStatus(status);
        existEntity.setUpdateTime(new Date());
        appDao.saveAndFlush(existEntity);
    }

    /**
     * The message carries the id, e.g. id 42 gives "未找到实体(42)".
     */
    public App findById(long appId) {
        return appDao.findById(appId).orElseThrow(() -> new IllegalArgumentException("未找到实体(" + appId + ")"));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long appId) {
        App existEntity = this.findById(appId);
        appDao.delete(existEntity);
    }

    /**
     * The apps in which the current user holds resources.
     */
    public Set<Long> currentAppIds() {
        // Asks for the user with the resources extra-info flag turned into its binary mask, so
        // that appResources is filled; a null user or a null map gives an empty set.
        IAuthorizedUser currentUser = UserInfoHolder.currentUser();
        User user = userService.findByLoginId(currentUser.getId(), currentUser.getLoginId(), currentUser.getModules(),
                BinaryUtils.toBinary(ExtraInfo.resources));
        Map<Long, Set<String>> appResources = user == null ? null : user.getAppResources();
        if (appResources == null) {
            return Collections.emptySet();
        }
        // Null keys are dropped: a map {3: …, null: …} gives {3}.
        return appResources.keySet().stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private static Specification<App> querySpecification(AppModel.Request.Query query) {
        // Each filled field adds one predicate and they are ANDed; appId counts only when
        // positive, appName is trimmed and matched as a substring (" crm " becomes "%crm%"),
        // appCode is trimmed and matched exactly.
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (query.getAppId() != null && query.getAppId() > 0) {
                    predicates.add(builder.equal(root.<Long>get("appId"), query.getAppId()));
                }
                if (StringUtils.isNotBlank(query.getAppName())) {
                    predicates.add(builder.like(root.get("appName"), "%" + query.getAppName().trim() + "%"));
                }
                if (StringUtils.isNotBlank(query.getAppCode())) {
                    predicates.add(builder.equal(root.get("appCode"), query.getAppCode().trim()));
                }
                if (query.getStatus() != null) {
                    predicates.add(builder.equal(root.<Integer>get("status"), query.getStatus()));
                }
            }
            // With no predicates, conjunction() is an always-true condition, so the page is
            // unfiltered.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
