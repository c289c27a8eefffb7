/*
 * Reads and deletes settlement flows and their linked templates, template attributes, services,
 * steps and flow packages. Several methods take the flow id as a string. If it parses as a long it
 * is used as the numeric id, and otherwise it is used as the flow code. A lookup that finds
 * nothing throws IllegalArgumentException. Deletion goes from the flow to its templates and from
 * each template to its services, removing child rows before link rows and the flow itself, all in
 * one transaction. Paging and listing filter with JPA Specifications built by query helpers or
 * inline lambdas.
 */
package com.calnelor.business.settle.service;

import com.calnelor.api.model.SettleFlowModel;
import com.calnelor.api.model.SettleFlowPackageModel;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.SettleFlowDao;
import com.calnelor.dao.SettleFlowPackageDao;
import com.calnelor.dao.SettleFlowTemplateRelDao;
import com.calnelor.dao.SettleServiceDao;
import com.calnelor.dao.SettleStepDao;
import com.calnelor.dao.SettleTemplateAttributeDao;
import com.calnelor.dao.SettleTemplateDao;
import com.calnelor.dao.SettleTemplateServiceRelDao;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel_;
import com.calnelor.entity.SettleFlow;
import com.calnelor.entity.SettleFlowPackage;
import com.calnelor.entity.SettleStep;
import com.calnelor.entity.SettleTemplate;
import com.calnelor.query.SettleFlowPackageQueryHelper;
import com.calnelor.query.SettleFlowQueryHelper;

import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
    private static final Logger log = LoggerFactory.getLogger(SettleFlowService.class);

    private final SettleFlowDao flowDao;
    private final SettleTemplateService templateService;
    private final SettleFlowPackageDao settleFlowPackageDao;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final SettleStepDao settleStepDao;

    /**
     * These five DAOs are used only by delete, to remove a flow's templates, their attributes and
     * services, and the link rows between them.
     */
    private final SettleTemplateDao templateDao;
    private final SettleFlowTemplateRelDao flowTemplateRelDao;
    private final SettleServiceDao serviceDao;
    private final SettleTemplateServiceRelDao templateServiceRelDao;
    private final SettleTemplateAttributeDao templateAttributeDao;

    public SettleFlowService(SettleFlowDao flowDao, SettleTemplateService templateService, ServiceResourcesetRelDao serviceResourcesetRelDao, SettleStepDao settleStepDao, SettleFlowPackageDao settleFlowPackageDao, SettleTemplateDao templateDao, SettleFlowTemplateRelDao flowTemplateRelDao, SettleServiceDao serviceDao, SettleTemplateServiceRelDao templateServiceRelDao, SettleTemplateAttributeDao templateAttributeDao) {
        this.flowDao = flowDao;
        this.templateService = templateService;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.settleFlowPackageDao = settleFlowPackageDao;
        this.settleStepDao = settleStepDao;
        this.templateDao = templateDao;
        this.flowTemplateRelDao = flowTemplateRelDao;
        this.serviceDao = serviceDao;
        this.templateServiceRelDao = templateServiceRelDao;
        this.templateAttributeDao = templateAttributeDao;
    }

    public Page<SettleFlow> page(SettleFlowModel.Request.Query query, Pageable pageable) {
        Specification<SettleFlow> specification = SettleFlowQueryHelper.querySpecification(query);
        // The named entity graph is passed along so each page of flows is fetched together with
        // the associations that graph declares.
        Page<SettleFlow> page = this.flowDao.findAll(specification, pageable, EntityGraphs.named("SettleFlowPackage.graph"));
        return page;
    }

    public SettleFlow findByTenantId(Long tenantId) {
        return this.flowDao.findByTenantId(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("未找到入驻页面流"));
    }

    /**
     * Resolves the flow by numeric id when the string parses as a long, and by code otherwise. For
     * example, "1001" takes the id path, "abc" takes the code path after a logged warning, and an
     * all-digit code such as "007" is looked up as id 7, never as a code. Either path attaches the
     * flow's templates.
     */
    public SettleFlow findById(String flowId) {
        SettleFlow flow;
        try{
            long id = Long.parseLong(flowId);
            flow = this.findByFlowId(id);
        }catch (NumberFormatException e){
            String message = e.getMessage() + ", value: " + flowId;
            log.warn(message);
            flow = this.findByFlowCode(flowId);
        }

        // Package ids are attached only here, so findByFlowId and findByFlowCode return flows
        // without them.
        List<Long> packageIds = this.flowDao.findPackageIdsByFlowId(flow.getFlowId());
        flow.setPackageIds(packageIds);

        return flow;
    }

    /**
     * Throws when no flow has this id. Otherwise the flow's templates are loaded and set on it
     * before it is returned.
     */
    public SettleFlow findByFlowId(long flowId) {
        SettleFlow flow = this.flowDao.findById(flowId)
                .orElseThrow(() -> new IllegalArgumentException("未找到入驻页面流"));

        List<SettleTemplate> templates = this.templateService.findByFlowId(flow.getFlowId());
        flow.setTemplates(templates);

        return flow;
    }

    public SettleFlow findByFlowCode(String flowCode) {
        SettleFlow flow = this.flowDao.findByFlowCode(flowCode)
                .orElseThrow(() -> new IllegalArgumentException("未找到入驻页面流"));

        List<SettleTemplate> templates = this.templateService.findByFlowId(flow.getFlowId());
        flow.setTemplates(templates);

        return flow;
    }

    @Transactional(rollbackFor = Exception.class)
    public void delete(String flowId){
        SettleFlow flow = this.findById(flowId);
        if (flow == null){
            return;
        }

        // For each template, the template row and its attributes are deleted. Its service ids are
        // read before the template-service links are removed, because those links are how the
        // services are found here. Each of those services is then deleted.
        List<Long> templateIds = this.templateDao.findTemplateIdByFlowId(flow.getFlowId());
        for(Long templateId: templateIds){
            this.templateDao.deleteById(templateId);
            this.templateAttributeDao.deleteByTemplateId(templateId);
            List<Long> serviceIds = this.templateServiceRelDao.findServiceIdByTemplateId(templateId);
            this.templateServiceRelDao.deleteByTemplateId(templateId);

            for(Long serviceId: serviceIds) {
                this.serviceDao.deleteById(serviceId);
            }
        }
        // The flow-template links and the flow row go last. Any failure rolls back every delete
        // made so far.
        this.flowTemplateRelDao.deleteByFlowId(flow.getFlowId());
        this.flowDao.deleteById(flow.getFlowId());

    }

    /**
     * Resolves the flow the same way findById does, but without package ids. It then requires
     * exactly one step for the tax number in that flow, and raises the same exception for zero
     * matches or for several.
     */
    public SettleStep getStep(String taxNum, String flowId) {

        SettleFlow flow;
        try{
            long id = Long.parseLong(flowId);
            flow = this.findByFlowId(id);
        }catch (NumberFormatException e){
            String message = e.getMessage() + ", value: " + flowId;
            log.warn(message);
            flow = this.findByFlowCode(flowId);
        }
        if (null == flow) {
            throw new IllegalArgumentException("未找到入驻页面流");
        }
        List<SettleStep> settleSteps = this.settleStepDao.findByTaxNumAndFlowId(taxNum, flow.getFlowId());
        if (CollectionUtils.isEmpty(settleSteps) || settleSteps.size() > 1) {
            throw new IllegalArgumentException("当前流程税号为空或者暂时不支持重复的税号");
        }
        return settleSteps.get(0);
    }
    /**

     * 查询入驻流程对应的服务包id
     * @param flowId
     * @return
     */
    private Long findServicePackage(Long flowId){
        List<SettleFlowPackage> flowServicePackages= settleFlowPackageDao.findByFlowId(flowId);
        if(CollectionUtils.isEmpty(flowServicePackages)){
            throw new IllegalArgumentException("流程未查询到公司服务包");
        }
        return flowServicePackages.get(0).getPackageId();
    }

    /**
     * Filters with the helper-built specification and returns every match in the given sort order,
     * without paging.
     */
    public List<SettleFlowPackage> packageList(SettleFlowPackageModel.Request.Query query, Sort sort) {
        Specification<SettleFlowPackage> specification = SettleFlowPackageQueryHelper.querySpecification(query);
        List<SettleFlowPackage> all = this.settleFlowPackageDao.findAll(specification, sort);
        return all;
    }

    /**
     * The flow lookup only rejects an unknown flow id or code. The step query below filters by
     * tenantId alone.
     */
    public Page<SettleStep> taxNum(String flowId, Long tenantId, Pageable pageable) {
        SettleFlow flow;
        try{
            long id = Long.parseLong(flowId);
            flow = this.findByFlowId(id);
        }catch (NumberFormatException e){
            String message = e.getMessage() + ", value: " + flowId;
            log.warn(message);
            flow = this.findByFlowCode(flowId);
        }

        if (null == flow) {
            throw new IllegalArgumentException("入住流程不存在 ");
        }

        Specification<SettleStep> query = (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get("tenantId"), tenantId));
            // Sets the predicates as the query's where clause and returns that combined
            // restriction to Spring Data.
            criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
            return criteriaQuery.getRestriction();
        };
        Page<SettleStep> all = this.settleStepDao.findAll(query, pageable);
        return all;
    }

    /**
     * Keeps distinct positive package ids and returns the resourceset ids linked to them. For
     * example, packages with ids 5, 5, null and 0 give {5}. If no id qualifies, an empty list
     * comes back without a query. Resourceset ids are not deduplicated, so one linked to two
     * packages appears twice.
     */
    public List<Long> findResourceByPackage(List<SettleFlowPackage> content) {
        Set<Long> servicePackageIds = content.stream().map(SettleFlowPackage::getPackageId).filter(id -> id != null && id > 0).collect(Collectors.toSet());
        if (servicePackageIds.isEmpty()) {
            return new ArrayList<>();
        }
        Specification<ServiceResourcesetRel> query = (root, criteriaQuery, builder) -> {

            List<Predicate> predicates = new ArrayList<>();

            // When no valid package id remains, the method returns an empty list before querying,
            // so a predicate is always added here.
            if(!servicePackageIds.isEmpty()){
                // A single id is matched with equality, and several ids with an IN clause.
                if (servicePackageIds.size() == 1) {
                    predicates.add(builder.equal(root.get(ServiceResourcesetRel_.servicePackageId), servicePackageIds.stream().findFirst().get()));
                } else {
                    predicates.add(root.get(ServiceResourcesetRel_.servicePackageId).in(servicePackageIds));
                }
            }

            criteriaQuery.where(predicates.toArray(new Predicate[0]));
            return criteriaQuery.getRestriction();
        };
        List<ServiceResourcesetRel> serviceResourceset = this.serviceResourcesetRelDao.findAll(query);
        if (CollectionUtils.isEmpty(serviceResourceset)) {
            return new ArrayList<>();
        }
        return serviceResourceset.stream().map(ServiceResourcesetRel::getResourcesetId).collect(Collectors.toList());
    }
}
