/*
 * Reads, pages and deletes settle flows and their linked templates, packages and steps through JPA
 * repositories and specifications. A flow identifier string is first parsed as a numeric flow id
 * and, when that fails, looked up as a flow code. Both lookups throw IllegalArgumentException when
 * nothing matches, and both attach the flow's templates from SettleTemplateService. Deletion walks
 * from the flow to its templates, their attributes and service links, then removes the
 * flow-template link rows and the flow itself, all in one transaction. Other methods page flows,
 * flow packages and steps, and map packages to resource-set ids.
 */
package com.calnelor.business.settle.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.SettleFlowModel;
import com.calnelor.api.model.SettleFlowPackageModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.SettleFlowDao;
import com.calnelor.dao.SettleFlowPackageDao;
import com.calnelor.dao.SettleFlowTemplateRelDao;
import com.calnelor.dao.SettleServiceDao;
import com.calnelor.dao.SettleStepDao;
import com.calnelor.dao.SettleTemplateAttributeDao;
import com.calnelor.dao.SettleTemplateDao;
import com.calnelor.dao.SettleTemplateServiceRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel_;
import com.calnelor.entity.SettleFlow;
import com.calnelor.entity.SettleFlowPackage;
import com.calnelor.entity.SettleStep;
import com.calnelor.entity.SettleTemplate;
import com.calnelor.query.SettleFlowPackageQueryHelper;
import com.calnelor.query.SettleFlowQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SettleFlowService {

    /**
     * Only used to warn when a flow identifier is not numeric and falls back to the code lookup.
     */
    private static final Logger logger = LoggerFactory.getLogger(SettleFlowService.class);

    private final SettleFlowDao flowDao;
    private final SettleTemplateService templateService;
    private final SettleFlowPackageDao settleFlowPackageDao;
    private final OrgService orgService;
    private final CompanyService companyService;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final SettleStepDao settleStepDao;
    /**
     * These five DAOs are set by field injection after construction, unlike the
     * constructor-injected finals; only delete reads them.
     */
    @Resource
    private SettleTemplateDao templateDao;
    @Resource
    private SettleFlowTemplateRelDao flowTemplateRelDao;
    @Resource
    private SettleServiceDao serviceDao;
    @Resource
    private SettleTemplateServiceRelDao templateServiceRelDao;
    @Resource
    private SettleTemplateAttributeDao templateAttributeDao;

    public SettleFlowService(SettleFlowDao flowDao, SettleTemplateService templateService, OrgService orgService,
                             CompanyService companyService, ServiceResourcesetRelDao serviceResourcesetRelDao,
                             SettleStepDao settleStepDao, SettleFlowPackageDao settleFlowPackageDao) {
        this.flowDao = flowDao;
        this.templateService = templateService;
        this.orgService = orgService;
        this.companyService = companyService;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.settleFlowPackageDao = settleFlowPackageDao;
        this.settleStepDao = settleStepDao;
    }

    /**
     * Filters come from SettleFlowQueryHelper; the named entity graph tells JPA which associations
     * to fetch together with each flow in the page query.
     */
    public Page<SettleFlow> page(SettleFlowModel.Request.Query query, Pageable pageable) {
        Specification<SettleFlow> specification = SettleFlowQueryHelper.querySpecification(query);

        Page<SettleFlow> page = flowDao.findAll(specification, pageable, EntityGraphs.named("SettleFlowPackage.graph"));
        return page;
    }

    /**
     * Throws IllegalArgumentException when the tenant has no flow; unlike findByFlowId, templates
     * are not attached here.
     */
    public SettleFlow findByTenantId(Long tenantId) {
        return flowDao.findByTenantId(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("未找到入驻页面流"));
    }

    /**
     * "123" parses and goes to findByFlowId(123); "abc" makes parseLong throw, a warning is logged
     * and the value is looked up as a flow code. A purely numeric code is therefore only ever
     * tried as an id. Both paths throw when nothing matches, so flow is set once the try/catch
     * ends.
     */
    public SettleFlow findById(String flowId) {
        SettleFlow flow;
        try {
            long id = Long.parseLong(flowId);
            flow = findByFlowId(id);
        } catch (NumberFormatException e) {
            String message = e.getMessage() + ", value: " + flowId;
            logger.warn(message);
            flow = findByFlowCode(flowId);
        }

        // Uses the resolved flow's id rather than the parsed value, because the code path never
        // has a numeric id of its own.
        List<Long> packageIds = flowDao.findPackageIdsByFlowId(flow.getFlowId());
        flow.setPackageIds(packageIds);

        return flow;
    }

    /**
     * Loads by primary key or throws, then attaches the templates linked to the flow.
     */
    public SettleFlow findByFlowId(long flowId) {
        SettleFlow flow = flowDao.findById(flowId)
                .orElseThrow(() -> new IllegalArgumentException("未找到入驻页面流"));

        List<SettleTemplate> templates = templateService.findByFlowId(flow.getFlowId());
        flow.setTemplates(templates);
        return flow;
    }

    public SettleFlow findByFlowCode(String flowCode) {
        SettleFlow flow = flowDao.findByFlowCode(flowCode)
                .orElseThrow(() -> new IllegalArgumentException("未找到入驻页面流"));

        List<SettleTemplate> templates = templateService.findByFlowId(flow.getFlowId());
        flow.setTemplates(templates);
        return flow;
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back the deletes too, so a
     * failure part way leaves templates, services, links and the flow as they were.
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(String flowId) {
        // An unknown id or code makes findById throw IllegalArgumentException, which propagates
        // out of delete.
        SettleFlow flow = findById(flowId);
        if (flow == null) {
            return;
        }

        // Template ids are collected before anything is deleted, since the link rows that tie them
        // to the flow are removed further down.
        List<Long> templateIds = templateDao.findTemplateIdByFlowId(flow.getFlowId());
        for (Long templateId : templateIds) {
            // 删除模板
            templateDao.deleteById(templateId);
            templateAttributeDao.deleteByTemplateId(templateId);

            //删除模版服务码关联关系
            List<Long> serviceIds = templateServiceRelDao.findServiceIdByTemplateId(templateId);
            // The service ids read just above must be collected before this delete removes the
            // rows they come from.
            templateServiceRelDao.deleteByTemplateId(templateId);
            for (Long serviceId : serviceIds) {
                serviceDao.deleteById(serviceId);
            }
        }

        // 删除模板流中间表
        flowTemplateRelDao.deleteByFlowId(flow.getFlowId());

        // 删除流程
        flowDao.deleteById(flow.getFlowId());
    }

    /**
     * Resolves the flow the same way as findById (numeric id first, then code) and returns the
     * single step for this tax number in that flow.
     */
    public SettleStep getStep(String taxNum, String flowId) {
        SettleFlow flow;
        try {
            long id = Long.parseLong(flowId);
            flow = findByFlowId(id);
        } catch (NumberFormatException e) {
            String message = e.getMessage() + ", value: " + flowId;
            logger.warn(message);
            flow = findByFlowCode(flowId);
        }

        if (null == flow) {
            throw new IllegalArgumentException("未找到入驻页面流");
        }
        List<SettleStep> settleSteps = settleStepDao.findByTaxNumAndFlowId(taxNum, flow.getFlowId());
        // Non-empty and at most one element means exactly one step; two steps with the same tax
        // number give size 2 and fall into the exception branch.
        if (!CollectionUtils.isEmpty(settleSteps) && settleSteps.size() <= 1) {
            return settleSteps.get(0);
        } else {
            throw new IllegalArgumentException("当前流程税号为空或者暂时不支持重复的税号");
        }
    }


    /**
     * 查询套餐
     *
     * @return 套餐id
     */
    private Long findServicePackage(Long flowId) {
        // Returns the package id of the first link row in the DAO's result order; a flow with no
        // packages throws.
        List<SettleFlowPackage> flowServicePackages = settleFlowPackageDao.findByFlowId(flowId);
        if (CollectionUtils.isEmpty(flowServicePackages)) {
            throw new IllegalArgumentException("流程未查询到公司服务包");
        }
        return flowServicePackages.get(0).getPackageId();
    }

    /**
     * 根据税号来查询公司组织
     *
     * @param taxNum 税号
     * @return 公司组织
     */
    private OrgStruct findOrgs(String taxNum) {
        // Takes the first company for the tax number, then its company-type organisations with
        // status 1, unsorted. Each empty result throws its own IllegalArgumentException, and the
        // first organisation is returned.
        List<Company> company = companyService.findByTaxNum(taxNum);
        if (CollectionUtils.isEmpty(company)) {
            throw new IllegalArgumentException("税号未查询到公司");
        }
        Long companyId = company.get(0).getCompanyId();
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setCompanyId(companyId);
        query.setStatus(1);
        query.setOrgType(OrgType.COMPANY.getValueStr());
        List<OrgStruct> orgs = orgService.list(query, Sort.unsorted());
        if (CollectionUtils.isEmpty(orgs)) {
            throw new IllegalArgumentException("税号未查询到组织");
        }
        return orgs.get(0);
    }


    /**
     * 查询套餐
     *
     * @return Page<SettleFlowPackage>
     */
    public Page<SettleFlowPackage> packages(SettleFlowPackageModel.Request.Query query, Pageable pageable) {
        // Paged variant; packageList builds the same specification but returns a sorted, unpaged
        // list.
        Specification<SettleFlowPackage> specification = SettleFlowPackageQueryHelper.querySpecification(query);
        return settleFlowPackageDao.findAll(specification, pageable);
    }

    /**
     * 查询套餐
     *
     * @return List<SettleFlowPackage>
     */
    public List<SettleFlowPackage> packageList(SettleFlowPackageModel.Request.Query query, Sort sort) {
        Specification<SettleFlowPackage> specification = SettleFlowPackageQueryHelper.querySpecification(query);
        return settleFlowPackageDao.findAll(specification, sort);
    }


    /**
     * 校验流程存在后，按租户id分页查询入驻步骤
     *
     * @return Page<SettleStep>
     */
    public Page<SettleStep> taxNum(String flowId, Long tenantId, Pageable pageable) {
        SettleFlow flow;
        try {
            long id = Long.parseLong(flowId);
            flow = findByFlowId(id);
        } catch (NumberFormatException e) {
            String message = e.getMessage() + ", value: " + flowId;
            logger.warn(message);
            flow = findByFlowCode(flowId);
        }

        if (null == flow) {
            throw new IllegalArgumentException("入住流程不存在 ");
        }

        // The resolved flow is only checked for existence; the step query filters on tenantId
        // alone. The intersection cast with Serializable makes the lambda serializable, and
        // getRestriction returns the predicate set by where.
        Specification<SettleStep> query = (Specification<SettleStep> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();
            predicates.add(criteriaBuilder.equal(root.get("tenantId"), tenantId));
            criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
            return criteriaQuery.getRestriction();
        };
        return settleStepDao.findAll(query, pageable);
    }

    /**
     * Ids [3, 3, null, 0, 7] become the set {3, 7}, queried with IN; a single id uses an equality
     * test. The method returns an empty list when no positive id is left or no relation rows
     * match.
     */
    public List<Long> findResourceByPackage(List<SettleFlowPackage> content) {

        Set<Long> servicePackageIds = content.stream().map(SettleFlowPackage::getPackageId).filter(id -> id != null && id > 0).collect(Collectors.toSet());
        if (servicePackageIds.isEmpty()) {
            return new ArrayList<>();
        }

        Specification<ServiceResourcesetRel> query = (Specification<ServiceResourcesetRel> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();
            // When no id is left, the method has already returned an empty list.
            if (!servicePackageIds.isEmpty()) {
                if (servicePackageIds.size() == 1) {
                    predicates.add(criteriaBuilder.equal(root.get(ServiceResourcesetRel_.servicePackageId),
                            servicePackageIds.stream().findFirst().get()));
                } else {
                    predicates.add(root.get(ServiceResourcesetRel_.servicePackageId).in(servicePackageIds));
                }
            }
            criteriaQuery.where(predicates.toArray(new Predicate[0]));
            return criteriaQuery.getRestriction();
        };

        List<ServiceResourcesetRel> serviceResourceset = serviceResourcesetRelDao.findAll(query);

        if (CollectionUtils.isEmpty(serviceResourceset)) {
            return new ArrayList<>();
        }
        // toList keeps duplicates, so a resource set linked to two of the packages appears twice.
        return serviceResourceset.stream().map(ServiceResourcesetRel::getResourcesetId).collect(Collectors.toList());
    }
}
