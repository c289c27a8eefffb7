/*
 * Manages each tenant's single sign-on configurations on top of SSOConfRepository, enforcing
 * before every write that a tenant has at most one enabled configuration and that names are unique
 * within the tenant. Reads pass straight through to the repository, while save, update,
 * changeStatus and delete run in transactions and throw IllegalArgumentException when a rule
 * fails, so nothing is written. In every check a status of 1 means enabled and 0 means disabled.
 */
package com.calnelor.sso.service;

import com.calnelor.api.model.sso.SsoConfModel;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.dto.sso.SsoConfDto;
import com.calnelor.jooq.tables.pojos.SsoConf;
import com.calnelor.repository.SSOConfRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SsoConfService {


    private final SSOConfRepository ssoConfRepository;
    private final TenantService tenantService;

    public SsoConfService(SSOConfRepository ssoConfRepository, TenantService tenantService) {
        this.ssoConfRepository = ssoConfRepository;
        this.tenantService = tenantService;
    }

    /**
     * find by enabled
     *
     * @param tenantId tenantId
     * @return SsoConf
     */
    public Optional<SsoConfDto> getEnabledByTenantId(Long tenantId) {
        // Empty when the tenant has no enabled configuration; update and changeStatus use this
        // result to find a conflicting enabled entry.
        return ssoConfRepository.getEnabledByTenantId(tenantId);
    }

    /**
     * Find a page of Sso Conf
     *
     * @param query query conditions
     * @param pageable paging parameter
     * @return Page
     */
    public Page<SsoConf> page(SsoConfModel.Request.Query query, Pageable pageable) {
        return ssoConfRepository.page(query, pageable);
    }

    /**
     * Save Single Sign-On configuration
     *
     * @param save
     */
    @Transactional
    public void save(SsoConfModel.Request.Save save) {
        tenantService.find(save.getTenantId());
        SsoConfModel.Request.Query query = SsoConfModel.Request.Query.builder().tenantId(save.getTenantId()).build();
        tenantService.find(save.getTenantId());
        // All of the tenant's configurations are loaded once, and the three checks below filter
        // this one list in memory.
        List<SsoConf> list = ssoConfRepository.list(query);
        // Saving an enabled configuration fails if any existing one is enabled: with stored
        // statuses [0, 1], a save with status 1 throws and a save with status 0 passes.
        if (1 == save.getStatus()
                && list.stream().filter(a -> a.getStatus().intValue() == 1).collect(Collectors.toSet()).size() > 0) {
            throw new IllegalArgumentException("Only one valid configuration can be enabled");
        }
        // Names must be unique per tenant, and equals makes the comparison exact and
        // case-sensitive.
        if (list.stream().filter(a -> a.getName().equals(save.getName())).collect(Collectors.toSet()).size() > 0) {
            throw new IllegalArgumentException("Existing name：" + save.getName());
        }
        // The enum is compared by name() against the stored protocol string. With two stored
        // configurations of that type the save is rejected, and with one it goes ahead, so a
        // tenant holds at most two per protocol.
        if (list.stream().filter(a -> a.getProtocolType().equals(save.getProtocolType().name())).collect(Collectors.toSet()).size() > 1) {
            throw new IllegalArgumentException("Each protocol can store up to 2 pieces of configuration data");
        }
        ssoConfRepository.save(save);
    }

    /**
     * Updating Single Sign-On Configuration
     *
     * @param id
     * @param update
     */
    @Transactional
    public void update(Long id, SsoConfModel.Request.Update update) {
        SsoConf ssoConf = findById(id);
        // A match on the record's own id is allowed, so an update that keeps the current name
        // passes.
        Optional<SsoConf> optionalSsoConf = ssoConfRepository.findByTenantIdAndName(ssoConf.getTenantId(), update.getName());
        if (optionalSsoConf.isPresent() && !id.equals(optionalSsoConf.get().getId())) {
            throw new IllegalArgumentException("Existing name：" + update.getName());
        }
        // Only a different enabled record blocks enabling, so re-enabling the one already enabled
        // passes. Setting status 0 skips this check.
        if (1 == update.getStatus()) {
            getEnabledByTenantId(ssoConf.getTenantId()).ifPresent(config -> {
                if (!config.getId().equals(id)) {
                    throw new IllegalArgumentException("Only one valid configuration can be enabled");
                }
            });
        }
        ssoConfRepository.update(id, update);
    }

    /**
     * Change state
     *
     * @param id
     * @param status
     */
    @Transactional
    public void changeStatus(Long id, Integer status) {
        SsoConf ssoConf = findById(id);
        // The check runs only when the tenant already has an enabled configuration, and it throws
        // only when status 1 is requested for a different id. Any other status always passes.
        getEnabledByTenantId(ssoConf.getTenantId()).ifPresent(config -> {
            if (1 == status && !config.getId().equals(id)) {
                throw new IllegalArgumentException("Only one valid configuration can be enabled");
            }
        });
        ssoConfRepository.changeStatus(id, status);
    }

    /**
     * Find a configuration by id
     *
     * @param id
     * @return SsoConf
     */
    public SsoConf findById(Long id) {
        return ssoConfRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("Unknown configuration,id：" + id));
    }

    /**
     * Delete disabled configurations
     *
     * @param id
     */
    @Transactional
    public void delete(Long id) {
        SsoConf ssoConf = findById(id);
        // Only status 0 can be deleted, so an enabled configuration must first be disabled through
        // changeStatus or update.
        if (0 == ssoConf.getStatus()) {
            ssoConfRepository.delete(id);
        } else {
            throw new IllegalArgumentException("Only disabled configurations can be deleted");
        }
    }
}
