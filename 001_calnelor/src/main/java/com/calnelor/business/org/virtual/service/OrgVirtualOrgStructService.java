/*
 * Keeps the relations between the virtual org nodes and the org structs of a tenant. It covers a
 * paged query, relating from a request, applying import rows, building export rows, and copying a
 * parent org's relations onto a new or changed org. Every insert goes through saveRel, which looks
 * the relation up first, so adding one that is already stored returns the stored row. Each path
 * that adds relations also passes the affected node to
 * AsyncOrgVirtualNodeUserService.autoBindParentUsers. The writing methods run in a transaction
 * that rolls back on any exception, checked ones included.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.business.org.virtual.dto.OrgVirtualOrgStructImportDto;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.dao.OrgVirtualNodeDao;
import com.calnelor.dao.OrgVirtualOrgStructRelDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgVirtual;
import com.calnelor.entity.OrgVirtualNode;
import com.calnelor.entity.OrgVirtualOrgStructRel;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务组织(虚拟组织节点)关联行政组织: which org structs a virtual org node stands for.
 */
@Service
public class OrgVirtualOrgStructService {

    private static final Logger log = LoggerFactory.getLogger(OrgVirtualOrgStructService.class);

    /**
     * These are the exact action texts an import row must carry; importSave rejects any other
     * text.
     */
    public static final String ACTION_CREATE = "新建";
    public static final String ACTION_DELETE = "删除";

    private final OrgVirtualOrgStructRelDao orgVirtualOrgStructRelDao;
    private final OrgVirtualNodeDao orgVirtualNodeDao;
    private final OrgVirtualDao orgVirtualDao;
    private final OrgStructDao orgStructDao;
    private final AsyncOrgVirtualNodeUserService asyncOrgVirtualNodeUserService;

    public OrgVirtualOrgStructService(OrgVirtualOrgStructRelDao orgVirtualOrgStructRelDao,
                                      OrgVirtualNodeDao orgVirtualNodeDao,
                                      OrgVirtualDao orgVirtualDao,
                                      OrgStructDao orgStructDao,
                                      AsyncOrgVirtualNodeUserService asyncOrgVirtualNodeUserService) {
        this.orgVirtualOrgStructRelDao = orgVirtualOrgStructRelDao;
        this.orgVirtualNodeDao = orgVirtualNodeDao;
        this.orgVirtualDao = orgVirtualDao;
        this.orgStructDao = orgStructDao;
        this.asyncOrgVirtualNodeUserService = asyncOrgVirtualNodeUserService;
    }

    public Page<OrgVirtualOrgStructRel> page(OrgVirtualOrgStructRelModel.Request.Query query, Pageable pageable) {
        // The tenant is always filtered. The node and org struct filters apply only when their ids
        // are positive, so null or 0 means no filter on that column.
        Specification<OrgVirtualOrgStructRel> specification = (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.<Long>get("tenantId"), query.getTenantId()));
            if (query.getOrgVirtualNodeId() != null && query.getOrgVirtualNodeId() > 0) {
                predicates.add(builder.equal(root.<Long>get("orgVirtualNodeId"), query.getOrgVirtualNodeId()));
            }
            if (query.getOrgStructId() != null && query.getOrgStructId() > 0) {
                predicates.add(builder.equal(root.<Long>get("orgStructId"), query.getOrgStructId()));
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        // Paging and sorting come entirely from the caller's Pageable.
        return orgVirtualOrgStructRelDao.findAll(specification, pageable);
    }

    /**
     * Relates the org structs to the node (org structs already related to it stay), then binds
     * their users to the node.
     */
    @Transactional(rollbackFor = Exception.class)
    public Boolean relate(OrgVirtualOrgStructRelModel.Request.Relate model) {
        Long tenantId = model.getTenantId();
        Long nodeId = model.getOrgVirtualNodeId();
        // The checks run in order: node id present, node exists in the tenant, org struct ids
        // non-empty, every id found. Nothing is saved until all of them pass.
        if (nodeId == null) {
            throw new IllegalArgumentException("业务组织节点不能为空");
        }
        orgVirtualNodeDao.findByTenantIdAndOrgVirtualNodeId(tenantId, nodeId)
                .orElseThrow(() -> new IllegalArgumentException("未找到业务组织节点(" + nodeId + ")"));
        if (CollectionUtils.isEmpty(model.getOrgStructIds())) {
            throw new IllegalArgumentException("行政组织不能为空");
        }
        List<OrgStruct> orgStructs = orgStructDao.findByTenantIdAndOrgIds(tenantId, model.getOrgStructIds());
        Set<Long> foundIds = orgStructs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
        // Keeps request order: ids [1,2,3] with only 1 and 3 found give the message 未找到行政组织([2]).
        List<Long> missing = model.getOrgStructIds().stream().filter(id -> !foundIds.contains(id)).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("未找到行政组织(" + missing + ")");
        }
        // Iterates the found set, so an id given twice is related once. saveRel leaves stored
        // relations untouched, so relating again adds nothing.
        for (Long orgStructId : foundIds) {
            this.saveRel(tenantId, nodeId, orgStructId);
        }
        // Called once for the node, after all relations are saved.
        asyncOrgVirtualNodeUserService.autoBindParentUsers(tenantId, nodeId);
        return Boolean.TRUE;
    }

    /**
     * One import row: 新建 relates the org struct (by code) to the nodes of the virtual org (by
     * code), 删除 removes those relations. Returns the error of the row, null when it succeeded.
     */
    @Transactional(rollbackFor = Exception.class)
    public String importSave(OrgVirtualOrgStructImportDto dto, Long tenantId) {
        // Lookup failures return a message instead of throwing, so the method completes normally
        // and the caller gets a reason for each row.
        Optional<OrgVirtual> orgVirtual = orgVirtualDao.findFirstByTenantIdAndOrgCode(tenantId, dto.getOrgVirtualCode());
        if (!orgVirtual.isPresent()) {
            return "不存在的业务组织[" + dto.getOrgVirtualCode() + "]";
        }
        // A virtual org can sit in several nodes, and every node found here is related or
        // unrelated below. An empty list means the org has joined no tree.
        List<OrgVirtualNode> nodes = orgVirtualNodeDao.findByTenantIdAndOrgVirtualId(tenantId, orgVirtual.get().getOrgVirtualId());
        if (CollectionUtils.isEmpty(nodes)) {
            return "业务组织[" + dto.getOrgVirtualCode() + "]未加入任何业务组织树";
        }
        List<OrgStruct> orgStructs = orgStructDao.findByTenantIdAndOrgCode(tenantId, dto.getOrgStructCode());
        if (CollectionUtils.isEmpty(orgStructs)) {
            return "不存在的行政组织[" + dto.getOrgStructCode() + "]";
        }
        // When several org structs share the code, only the first one returned is used.
        Long orgStructId = orgStructs.get(0).getOrgId();
        if (ACTION_CREATE.equals(dto.getAction())) {
            // Each node gets the relation and its own autoBindParentUsers call, so an org in three
            // nodes triggers three calls.
            for (OrgVirtualNode node : nodes) {
                this.saveRel(tenantId, node.getOrgVirtualNodeId(), orgStructId);
                asyncOrgVirtualNodeUserService.autoBindParentUsers(tenantId, node.getOrgVirtualNodeId());
            }
            return null;
        } else if (ACTION_DELETE.equals(dto.getAction())) {
            for (OrgVirtualNode node : nodes) {
                // A node without the relation is skipped, so deleting an absent relation still
                // reports success.
                orgVirtualOrgStructRelDao.findByTenantIdAndOrgVirtualNodeIdAndOrgStructId(tenantId, node.getOrgVirtualNodeId(), orgStructId)
                        .ifPresent(orgVirtualOrgStructRelDao::delete);
            }
            return null;
        }
        // Reached for any other action, including null.
        return "操作 应该为:{\"" + ACTION_CREATE + "\",\"" + ACTION_DELETE + "\"}";
    }

    /**
     * The relations of the tenant as export rows.
     */
    public List<OrgVirtualOrgStructRelModel.Response.ExcelExportModel> listToExcel(OrgVirtualOrgStructRelModel.Request.ExcelExportQuery query) {
        Long tenantId = query.getTenantId();
        List<OrgVirtualOrgStructRel> rels = orgVirtualOrgStructRelDao.findByTenantId(tenantId);
        // No relations means no further queries.
        if (rels.isEmpty()) {
            return new ArrayList<>();
        }
        // Nodes, org structs and virtual orgs are each loaded in one batch and keyed by id, so the
        // export runs four queries however many relations there are. When ids repeat, the first
        // entity wins.
        Map<Long, OrgVirtualNode> nodes = orgVirtualNodeDao.findByTenantIdAndIds(tenantId,
                        rels.stream().map(OrgVirtualOrgStructRel::getOrgVirtualNodeId).collect(Collectors.toSet()))
                .stream().collect(Collectors.toMap(OrgVirtualNode::getOrgVirtualNodeId, Function.identity(), (a, b) -> a));
        Map<Long, OrgStruct> orgs = orgStructDao.findByTenantIdAndOrgIds(tenantId,
                        rels.stream().map(OrgVirtualOrgStructRel::getOrgStructId).collect(Collectors.toSet()))
                .stream().collect(Collectors.toMap(OrgStruct::getOrgId, Function.identity(), (a, b) -> a));
        // Virtual orgs are reached through the loaded nodes, so a relation whose node is not found
        // gets no virtual org columns.
        Map<Long, OrgVirtual> orgVirtuals = orgVirtualDao.findAllById(nodes.values().stream()
                        .map(OrgVirtualNode::getOrgVirtualId).collect(Collectors.toSet()))
                .stream().collect(Collectors.toMap(OrgVirtual::getOrgVirtualId, Function.identity(), (a, b) -> a));
        List<OrgVirtualOrgStructRelModel.Response.ExcelExportModel> result = new ArrayList<>(rels.size());
        // Each relation gives exactly one row. Columns whose node, virtual org or org struct is
        // missing stay unset; the row is still added.
        for (OrgVirtualOrgStructRel rel : rels) {
            OrgVirtualOrgStructRelModel.Response.ExcelExportModel row = new OrgVirtualOrgStructRelModel.Response.ExcelExportModel();
            OrgVirtualNode node = nodes.get(rel.getOrgVirtualNodeId());
            OrgVirtual orgVirtual = node == null ? null : orgVirtuals.get(node.getOrgVirtualId());
            if (orgVirtual != null) {
                row.setOrgVirtualCode(orgVirtual.getOrgCode());
                row.setOrgVirtualName(orgVirtual.getOrgName());
            }
            OrgStruct org = orgs.get(rel.getOrgStructId());
            if (org != null) {
                row.setOrgStructCode(org.getOrgCode());
                row.setOrgStructName(org.getOrgName());
            }
            result.add(row);
        }
        return result;
    }

    /**
     * A new or changed org struct joins the virtual org nodes that its parent is related to.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class)
    public void asyncRelateParentOrgVirtual(OrgStruct orgStruct) {
        // There is nothing to copy when the org, its id or its parent id is unknown.
        if (orgStruct == null || orgStruct.getParentId() == null || orgStruct.getOrgId() == null) {
            return;
        }
        // For example, parent 10 related to nodes A and B makes org 11 related to A and B too,
        // with a user bind call for each node.
        List<OrgVirtualOrgStructRel> parentRels = orgVirtualOrgStructRelDao.findByTenantIdAndOrgStructId(orgStruct.getTenantId(), orgStruct.getParentId());
        for (OrgVirtualOrgStructRel parentRel : parentRels) {
            this.saveRel(orgStruct.getTenantId(), parentRel.getOrgVirtualNodeId(), orgStruct.getOrgId());
            asyncOrgVirtualNodeUserService.autoBindParentUsers(orgStruct.getTenantId(), parentRel.getOrgVirtualNodeId());
        }
    }

    private OrgVirtualOrgStructRel saveRel(Long tenantId, Long nodeId, Long orgStructId) {
        // The lookup before the insert avoids a second row when this tenant, node and org struct
        // are already related; an existing row is returned unchanged.
        Optional<OrgVirtualOrgStructRel> exist = orgVirtualOrgStructRelDao.findByTenantIdAndOrgVirtualNodeIdAndOrgStructId(tenantId, nodeId, orgStructId);
        if (exist.isPresent()) {
            return exist.get();
        }
        OrgVirtualOrgStructRel rel = new OrgVirtualOrgStructRel();
        rel.setTenantId(tenantId);
        rel.setOrgVirtualNodeId(nodeId);
        rel.setOrgStructId(orgStructId);
        rel.setCreateTime(new Date());
        // The creator fields are filled only when UserInfoHolder yields a user; otherwise they
        // stay unset.
        IAuthorizedUser user = UserInfoHolder.get();
        if (user != null) {
            rel.setCreaterId(String.valueOf(user.getId()));
            rel.setCreaterName(user.getUsername());
        }
        log.debug("relate orgStruct({}) to orgVirtualNode({})", orgStructId, nodeId);
        return orgVirtualOrgStructRelDao.save(rel);
    }
}
