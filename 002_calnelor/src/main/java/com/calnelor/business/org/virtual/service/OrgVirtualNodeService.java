/*
 * Manages tenant-scoped business organization trees, one tree per node type, where each node
 * places an OrgVirtual organization in the tree and can carry user relations. Each node stores a
 * path in parentIds: a root gets "id#" and each child adds "id/" to its parent's path, and level
 * numbers and subtree queries read that path. Create, delete, user binding, admin marking and
 * control-scope changes go through the DAOs inside Spring transactions, and Excel imports reuse
 * the same create and delete methods. Read methods either return flat lists for paging and export
 * or link a flat list into parent and child objects in memory. Methods that call each other
 * through this are not routed through the Spring proxy, so their own @Transactional settings are
 * not applied again and the caller's transaction covers the whole call.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.api.model.OrgVirtualNodeModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.business.excel.ExcelValidator;
import com.calnelor.business.org.virtual.dto.OrgVirtualNodeImportDto;
import com.calnelor.constants.OperationType;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.dao.OrgVirtualNodeDao;
import com.calnelor.dao.OrgVirtualUserRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.orgVirtual.OrgVirtualTreeNode;
import com.calnelor.entity.OrgVirtual;
import com.calnelor.entity.OrgVirtualNode;
import com.calnelor.entity.OrgVirtualNodeUserRel;
import com.calnelor.entity.User;
import com.calnelor.query.OrgVirtualNodeUserRelQueryHelper;
import com.calnelor.query.OrgVirtualTreeQueryHelper;
import com.calnelor.utils.StringHelp;

import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class OrgVirtualNodeService {
    private static final Logger log = LoggerFactory.getLogger(OrgVirtualNodeService.class);

    private final OrgVirtualNodeDao orgVirtualNodeDao;
    private final OrgVirtualService orgVirtualService;
    private final OrgVirtualUserRelDao orgVirtualUserRelDao;
    private final UserDao userDao;
    private final OrgVirtualNodeTypeService orgVirtualNodeTypeService;
    /**
     * Called once, after currentAppend has flushed a new child node, with the tenant and the new
     * node id.
     */
    private final AsyncOrgVirtualNodeUserService asyncOrgVirtualNodeUserService;
    private final OrgVirtualDao orgVirtualDao;

    /**
     * Every final field is filled once through this constructor when Spring creates the bean.
     */
    public OrgVirtualNodeService(OrgVirtualNodeDao orgVirtualNodeDao,
                                 OrgVirtualService orgVirtualService,
                                 OrgVirtualUserRelDao orgVirtualUserRelDao,
                                 UserDao userDao,
                                 OrgVirtualNodeTypeService orgVirtualNodeTypeService,
                                 AsyncOrgVirtualNodeUserService asyncOrgVirtualNodeUserService,
                                 OrgVirtualDao orgVirtualDao) {
        this.orgVirtualNodeDao = orgVirtualNodeDao;
        this.orgVirtualService = orgVirtualService;
        this.orgVirtualUserRelDao = orgVirtualUserRelDao;
        this.userDao = userDao;
        this.orgVirtualNodeTypeService = orgVirtualNodeTypeService;
        this.asyncOrgVirtualNodeUserService = asyncOrgVirtualNodeUserService;
        this.orgVirtualDao = orgVirtualDao;
    }

    /**
     * 分页查询
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<OrgVirtualNode> page(OrgVirtualNodeModel.Request.Query query, Pageable pageable) {
        // The filter comes from OrgVirtualTreeQueryHelper, and the named entity graph
        // "OrgVirtualNode.graph" sets which associations are fetched with each page row; list
        // below runs the same filter without the graph and without paging.
        Specification<OrgVirtualNode> specification = OrgVirtualTreeQueryHelper.querySpecification(query);
        return orgVirtualNodeDao.findAll(specification, pageable, EntityGraphs.named("OrgVirtualNode.graph"));
    }

    /**
     * 列表查询
     *
     * @param query
     * @return
     */
    public List<OrgVirtualNode> list(OrgVirtualNodeModel.Request.Query query) {
        Specification<OrgVirtualNode> specification = OrgVirtualTreeQueryHelper.querySpecification(query);
        return orgVirtualNodeDao.findAll(specification);
    }

    /**
     * 树形查询
     *
     * @param typeId
     * @param tenantId
     * @return
     */
    public OrgVirtualTreeNode tree(Long typeId, Long tenantId) {
        // The DAO returns flat tree nodes for one tenant and node type, and buildTreeForPage links
        // them by key and pid.
        List<OrgVirtualTreeNode> list = orgVirtualNodeDao.treeNodeList(tenantId, typeId);
        return buildTreeForPage(list);
    }

    /**
     * Links a flat list into a tree in one pass and returns the node whose pid is null; if several
     * nodes have a null pid the last one in list order wins, and if none has one the result is
     * null. Collectors.toMap throws IllegalStateException when two nodes share a key. Each
     * non-null pid is looked up directly in the map, so the list is expected to contain every
     * parent. Children are kept in a Set, so their order is not the input order.
     */
    private OrgVirtualTreeNode buildTreeForPage(List<OrgVirtualTreeNode> orgs) {
        Map<Long, OrgVirtualTreeNode> datas = orgs.stream().collect(Collectors.toMap(OrgVirtualTreeNode::getKey, org -> org));
        OrgVirtualTreeNode root = null;
        for (OrgVirtualTreeNode ele : orgs) {
            if (null != ele.getPid()) {
                OrgVirtualTreeNode parent = datas.get(ele.getPid());
                // The first child found for a parent creates the parent's set, and later children
                // are added to that same set.
                if (CollectionUtils.isEmpty(parent.getChildren())) {
                    Set<OrgVirtualTreeNode> children = Stream.of(ele).collect(Collectors.toSet());
                    parent.setChildren(children);
                } else {
                    parent.getChildren().add(ele);
                }
            } else {
                root = ele;
            }
        }
        return root;
    }

    /**
     * 根组织创建
     *
     * @param typeId
     * @param tenantId
     * @param orgVirtualId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgVirtualNode currentCreate(Long typeId, Long tenantId, Long orgVirtualId) {
        // Both lookups run before any write, and their return values are discarded.
        orgVirtualNodeTypeService.findByNodeTypeId(typeId);
        orgVirtualService.findByTenantIdAndId(tenantId, orgVirtualId);
        // Only one root, a node with no parent, is allowed per tenant and node type; the message
        // shows the organization that already holds the root.
        Optional<OrgVirtualNode> optionalOrgVirtualTree = orgVirtualNodeDao.findByTenantIdAndNodeTypeIdAndParentIdIsNull(tenantId, typeId);
        if (optionalOrgVirtualTree.isPresent()) {
            String message = "根组织已存在(" + optionalOrgVirtualTree.get().getOrgVirtualId() + ")";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        OrgVirtualNode tree = new OrgVirtualNode();
        tree.setTenantId(tenantId);
        tree.setOrgVirtualId(orgVirtualId);
        tree.setNodeTypeId(typeId);
        tree.setParentId(null);
        // The first save assigns the generated id that the path needs, and the second save writes
        // the path. Example: a root saved with id 42 gets parentIds "42#".
        tree = orgVirtualNodeDao.save(tree);
        tree.setParentIds(tree.getOrgVirtualNodeId() + "#");
        tree = orgVirtualNodeDao.saveAndFlush(tree);
        return tree;
    }

    /**
     * 下级组织创建
     *
     * @param append
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgVirtualNode currentAppend(OrgVirtualNodeModel.Request.Append append) {
        // The parent must belong to the tenant, and its organization is looked up next. The
        // organization being added must have status 1; any other status is refused as disabled.
        OrgVirtualNode parent = findByTenantIdAndNodeId(append.getTenantId(), append.getParentId());
        orgVirtualService.findByTenantIdAndId(append.getTenantId(), parent.getOrgVirtualId());
        OrgVirtual current = orgVirtualService.findByTenantIdAndId(append.getTenantId(), append.getOrgVirtualId());
        if (1 != current.getStatus()) {
            String message = "该组织已禁用(" + append.getOrgVirtualId() + ")";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        // An organization may appear only once in a tree of this node type, so a query by
        // organization, tenant and the parent's node type must find nothing. The message shows the
        // parent id of the first existing node.
        OrgVirtualNodeModel.Request.Query query = new OrgVirtualNodeModel.Request.Query();
        query.setOrgVirtualId(append.getOrgVirtualId());
        query.setTenantId(append.getTenantId());
        query.setTypeId(parent.getNodeTypeId());
        List<OrgVirtualNode> existList = this.list(query);
        if (!CollectionUtils.isEmpty(existList)) {
            String message = "该业务组织已关联业务组织树(" + existList.get(0).getParentId() + ")";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        OrgVirtualNode tree = new OrgVirtualNode();
        tree.setTenantId(append.getTenantId());
        tree.setOrgVirtualId(append.getOrgVirtualId());
        tree.setNodeTypeId(parent.getNodeTypeId());
        tree.setParentId(parent.getOrgVirtualNodeId());
        // The node is saved first to get its id, and then its path is the parent's path plus the
        // new id and a slash. Example: parent path "42#" and new id 57 give "42#57/"; a child of
        // that node with id 63 gets "42#57/63/".
        tree = orgVirtualNodeDao.save(tree);
        tree.setParentIds(parent.getParentIds() + tree.getOrgVirtualNodeId() + "/");
        tree = orgVirtualNodeDao.saveAndFlush(tree);
        // This runs after saveAndFlush, so the new node row and its id exist when the parent's
        // users are bound to it.
        asyncOrgVirtualNodeUserService.autoBindParentUsers(append.getTenantId(), tree.getOrgVirtualNodeId());
        return tree;
    }

    /**
     * 节点id找节点
     *
     * @param tenantId
     * @param id
     * @return
     */
    public OrgVirtualNode findByTenantIdAndNodeId(Long tenantId, Long id) {
        // The lookup is scoped by tenant, so a node id that belongs to another tenant is reported
        // as not found. Most write methods use this as their existence check.
        return orgVirtualNodeDao.findByTenantIdAndOrgVirtualNodeId(tenantId, id)
                .orElseThrow(() -> new IllegalArgumentException("未找到业务组织树（" + id + ")"));
    }

    /**
     * 删除组织节点（无下级组织且无员工）
     *
     * @param tenantId
     * @param id
     */
    @Transactional(rollbackFor = Exception.class)
    public void currentDelete(Long tenantId, Long id) {
        // Deletes only a leaf with no bound users. The node must exist for the tenant, no node may
        // have it as parentId, and it must have no user relation; each failed check throws before
        // anything is deleted.
        OrgVirtualNode tree = findByTenantIdAndNodeId(tenantId, id);
        List<OrgVirtualNode> list = orgVirtualNodeDao.findByTenantIdAndParentId(tenantId, id);
        if (!CollectionUtils.isEmpty(list)) {
            String message = "该节点(" + id + ")包含下级组织，不能删除";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        List<OrgVirtualNodeUserRel> userRels = orgVirtualUserRelDao.findByOrgVirtualNodeId(id);
        if (!CollectionUtils.isEmpty(userRels)) {
            String message = "该节点(" + id + ")包含员工，不能删除";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        orgVirtualNodeDao.delete(tree);
    }

    /**
     * 删除租户级别 组织关联模型
     *
     * @param tenantId
     * @param id
     * @param operationType (OperationType)    virtualId 补偿企业数据id
     */
    @Transactional(rollbackFor = Exception.class)
    public void tenantDelete(Long tenantId, Long id, Long typeId, Long userId, Integer operationType) {
        // Runs up to three stages, each guarded by operationType <= the int value of an
        // OperationType constant, so one call can pass through several stages. id, orgVirtualNode
        // and userIds carry forward between stages. Example: with a value that passes all three
        // tests, id starts as an organization id, becomes a node id after the first stage, and the
        // last stage removes user relations at that node.
        Optional<OrgVirtualNode> orgVirtualNode = Optional.empty();
        List<Long> userIds = null;
        // Organization stage: id is an organization id, and that organization's status must not be
        // 0. Its status is set to 0 and flushed before the node lookup, so the change stays even
        // when no node exists and the method returns early.
        if (operationType <= OperationType.VIRTUAL.intValue()) {
            OrgVirtual virtual = orgVirtualService.findByTenantIdAndId(tenantId, id);
            if (virtual == null || 0 == virtual.getStatus()) {
                String message = "该组织(" + id + ") 不存在";
                log.info(message);
                throw new IllegalArgumentException(message);
            }
            virtual.setStatus(0);
            orgVirtualDao.saveAndFlush(virtual);
            // This lookup uses node type and organization id without the tenant. When a node is
            // found, id becomes its node id for the stages below.
            orgVirtualNode = orgVirtualNodeDao.findByNodeTypeIdAndOrgVirtualId(typeId, id);
            if (!orgVirtualNode.isPresent()) {
                log.info("virtualId :{} 查询 orgVirtualNode 为空  跳过执行", id);
                return;
            }
            //传虚拟id 置nodeId
            id = orgVirtualNode.get().getOrgVirtualNodeId();
        }
        //判断是否为上级组织传入
        if (operationType <= OperationType.NODE.intValue()) {
            // Node stage: if the organization stage did not run, id is taken as a node id and must
            // exist for the tenant. A missing node throws here, while in the organization stage it
            // returns quietly.
            if (!orgVirtualNode.isPresent()) {
                orgVirtualNode = orgVirtualNodeDao.findByTenantIdAndOrgVirtualNodeId(tenantId, id);
                if (!orgVirtualNode.isPresent()) {
                    log.info("nodeid :{} 查询 orgVirtualNode 为空  跳过执行", id);
                    throw new IllegalArgumentException("该节点(" + id + ") 不存在");
                }
            }
            // Child nodes block the delete, as in currentDelete. Bound users do not, because their
            // relations are collected and removed in the next stage.
            List<OrgVirtualNode> list = orgVirtualNodeDao.findByTenantIdAndParentId(tenantId, id);
            if (!CollectionUtils.isEmpty(list)) {
                String message = "该组织或节点包含下级组织，不能删除";
                log.info(message);
                throw new IllegalArgumentException(message);
            }
            orgVirtualNodeDao.deleteByNodeId(tenantId, id);
            // Relations are read by node id after the node row is deleted. With no relations the
            // method returns and the relation stage is skipped.
            List<OrgVirtualNodeUserRel> orgVirtualNodeUserRels = orgVirtualUserRelDao.findByOrgVirtualNodeId(id);
            if (CollectionUtils.isEmpty(orgVirtualNodeUserRels)) {
                log.warn("nodeid :{} 查询 orgVirtualNodeUserRels 为空,跳过执行", id);
                return;
            }
            userIds = orgVirtualNodeUserRels.stream()
                    .map(OrgVirtualNodeUserRel::getUserId)
                    .collect(Collectors.toList());
        }
        //判断是否为nodeIds & userId 传入
        if (operationType <= OperationType.NODE_USER_REL.intValue()) {
            // Relation stage: user ids from the node stage take priority. The single userId
            // argument is used only when that stage produced none, and a null userId ends the call
            // without deleting anything.
            if (CollectionUtils.isEmpty(userIds)) {
                if (Objects.isNull(userId)) {
                    log.warn("id {} operationType {}  userId 为空  跳过执行", id, operationType);
                    return;
                }
                userIds = Collections.singletonList(userId);
            }
            // The delete is limited to the tenant, the collected users and the node id resolved by
            // the earlier stages.
            orgVirtualUserRelDao.deleteByUserIdsAndNodeId(tenantId, userIds, id);
        }
    }

    /**
     * 删除虚拟组织树
     *
     * @param tenantId
     * @param orgVirtualNodeId
     */

    @Transactional(rollbackFor = Exception.class)
    public void deleteOrgVirtualNodeRecursive(Long tenantId, Long orgVirtualNodeId) {
        // A missing node throws InvalidDataException here, not the IllegalArgumentException used
        // elsewhere in this class.
        Optional<OrgVirtualNode> orgVirtualNodeOptional = orgVirtualNodeDao.findByTenantIdAndOrgVirtualNodeId(tenantId, orgVirtualNodeId);
        if (!orgVirtualNodeOptional.isPresent()) {
            throw new InvalidDataException(MessageFormat.format("虚拟组织节点{0}不存在", orgVirtualNodeId));
        }

        //是否有子节点
        List<OrgVirtualNode> childrenList = orgVirtualNodeDao.findByTenantIdAndParentId(tenantId, orgVirtualNodeId);
        if (!CollectionUtils.isEmpty(childrenList)) {
            childrenList.forEach(node -> deleteOrgVirtualNodeRecursive(tenantId, node.getOrgVirtualNodeId()));
        }

        //删除绑定关系
        orgVirtualUserRelDao.deleteByOrgVirtualNodeId(orgVirtualNodeId);

        //删除节点
        orgVirtualNodeDao.deleteByNodeId(tenantId, orgVirtualNodeId);
    }

    /**
     * 解绑用户
     *
     * @param tenantId
     * @param nodeId
     * @param unbindUsers
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(long tenantId, Long nodeId, OrgVirtualNodeModel.Request.UnbindUsers unbindUsers) {
        // An empty or missing user list is rejected. Otherwise the relations of the listed users
        // at this node are deleted in one DAO call.
        List<Long> userIds = unbindUsers.getUserIds();
        if (CollectionUtils.isEmpty(userIds)) {
            String message = "参数缺少用户id集合";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        if (!CollectionUtils.isEmpty(userIds)) {
            orgVirtualUserRelDao.deleteByUserIdsAndNodeId(tenantId, userIds, nodeId);
        }
    }

    /**
     * 绑定用户
     *
     * @param tenantId
     * @param nodeId
     * @param bindUsers
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, Long nodeId, OrgVirtualNodeModel.Request.BindUsers bindUsers) {
        // The list must be non-empty, and the node must then exist for the tenant.
        List<Long> userIds = bindUsers.getUserIds();
        if (CollectionUtils.isEmpty(userIds)) {
            String message = "参数缺少用户id集合";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        OrgVirtualNode orgVirtualNode = this.findByTenantIdAndNodeId(tenantId, nodeId);
        // Existing relations are read once, and each candidate id is compared against them, so
        // users who are already bound are skipped instead of duplicated. Null ids are dropped.
        List<OrgVirtualNodeUserRel> existRels = orgVirtualUserRelDao.findByOrgVirtualNodeId(orgVirtualNode.getOrgVirtualNodeId());
        Set<OrgVirtualNodeUserRel> insertingRels = userIds.stream()
                .filter(Objects::nonNull)
                .filter(userId -> existRels.stream().map(OrgVirtualNodeUserRel::getUserId).noneMatch(relUserId -> relUserId.equals(userId)))
                .map(userId -> {
                    // Ids with no User row are dropped without an error. New relations get
                    // controlFlag 0, which the relation export labels as the current organization
                    // only, and the tenant id set last is the tenantId argument.
                    Optional<User> userOptional = userDao.findById(userId);
                    if (userOptional.isPresent()) {
                        OrgVirtualNodeUserRel treeUserRel = new OrgVirtualNodeUserRel();
                        treeUserRel.setTenantId(userOptional.get().getTenantId());
                        treeUserRel.setOrgVirtualNodeId(nodeId);
                        treeUserRel.setUserId(userId);
                        treeUserRel.setTenantId(tenantId);
                        treeUserRel.setControlFlag(0);
                        return treeUserRel;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (!insertingRels.isEmpty()) {
            // Each new relation is saved and flushed on its own.
            insertingRels.forEach(orgVirtualUserRelDao::saveAndFlush);
        }
    }

    /**
     * 绑定管理员信息
     *
     * @param tenantId
     * @param nodeId
     * @param bindAdminInfo
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindAdminInfo(long tenantId, Long nodeId, OrgVirtualNodeModel.Request.BindAdminInfo bindAdminInfo) {
        // Null input or an empty admin list is rejected before the node lookup.
        if (Objects.isNull(bindAdminInfo) || CollectionUtils.isEmpty(bindAdminInfo.getAdmins())) {
            String message = "参数缺少管理员设置信息";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        OrgVirtualNode orgVirtualNode = this.findByTenantIdAndNodeId(tenantId, nodeId);
        List<OrgVirtualNodeModel.Request.AdminInfo> admins = bindAdminInfo.getAdmins();
        // Entries are grouped by user id after null entries and null user ids are dropped. When a
        // user appears more than once, the first entry's sort becomes the admin flag. Example:
        // entries (7, sort 2) and (7, sort 5) give user 7 an adminFlag of 2.
        Map<Long, List<OrgVirtualNodeModel.Request.AdminInfo>> adminMap = admins.stream()
                .filter(Objects::nonNull)
                .filter(admin -> Objects.nonNull(admin.getUserId()))
                .collect(Collectors.groupingBy(OrgVirtualNodeModel.Request.AdminInfo::getUserId));
        List<OrgVirtualNodeUserRel> existRels = orgVirtualUserRelDao.findByOrgVirtualNodeId(orgVirtualNode.getOrgVirtualNodeId());
        // Only users already bound to the node are updated. Admin entries for unbound users are
        // ignored, and bound users who are not listed keep their flag. Every existing relation is
        // then saved in one batch, changed or not.
        existRels.forEach(rel -> {
            if (adminMap.containsKey(rel.getUserId())) {
                rel.setAdminFlag(adminMap.get(rel.getUserId()).get(0).getSort());
            }
        });
        if (!existRels.isEmpty()) {
            orgVirtualUserRelDao.saveBatch(existRels);
        }
    }

    /**
     * 标记用户多组织主组织
     *
     * @param tenantId
     * @param nodeId
     * @param users
     */
    @Transactional(rollbackFor = Exception.class)
    public void markUserMainOrg(long tenantId, Long nodeId, OrgVirtualNodeModel.Request.BindUsers users) {
        // The list is checked twice: once for presence, and again after nulls and duplicates are
        // removed, so a list holding only nulls is also rejected.
        if (Objects.isNull(users) || CollectionUtils.isEmpty(users.getUserIds())) {
            String message = "参数缺少有效的用户信息";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        OrgVirtualNode orgVirtualNode = this.findByTenantIdAndNodeId(tenantId, nodeId);
        Long typeId = orgVirtualNode.getNodeTypeId();
        List<Long> userIds = users.getUserIds().stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(userIds)) {
            String message = "参数缺少有效的用户信息";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        // The node's type id is passed with the node, tenant and users; what marking a main
        // organization writes is up to the DAO.
        orgVirtualUserRelDao.markMainOrg(nodeId, tenantId, typeId, userIds);
    }

    /**
     * 更新控制范围
     *
     * @param tenantId
     * @param nodeId
     * @param usersScope
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateControlScope(long tenantId, Long nodeId, OrgVirtualNodeModel.Request.UsersScope usersScope) {
        // An empty user list is rejected, and controlFlag is unboxed from the request once, before
        // the loop.
        List<Long> userIds = usersScope.getUserIds();
        if (CollectionUtils.isEmpty(userIds)) {
            String message = "参数缺少用户id集合";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
        int controlFlag = usersScope.getControlFlag();
        OrgVirtualNode node = this.findByTenantIdAndNodeId(tenantId, nodeId);
        // Users with no relation at this node are skipped. For the rest, work happens only when
        // the requested flag differs from the stored one.
        userIds.forEach(userId -> {
            Optional<OrgVirtualNodeUserRel> optionalOrgVirtualNodeUserRel = orgVirtualUserRelDao.findByOrgVirtualNodeIdAndTenantIdAndUserId(nodeId, tenantId, userId);
            if (!optionalOrgVirtualNodeUserRel.isPresent()) {
                return;
            }
            OrgVirtualNodeUserRel rel = optionalOrgVirtualNodeUserRel.get();
            if (controlFlag != rel.getControlFlag()) {
                // Flag 0 removes the user's relations from the nodes returned by
                // findSubByParentIds, except this node. Flag 1 adds a relation with flag 1 to each
                // of those nodes that lacks one. Any other value runs neither branch but is still
                // stored on the relation.
                switch (controlFlag) {
                    case 0:
                        this.unChoiceSub(node, userId);
                        break;
                    case 1:
                        this.choiceSub(node, userId);
                        break;
                }
                // The flag is stored after the subtree change, so this relation records the new
                // scope.
                rel.setControlFlag(controlFlag);
                orgVirtualUserRelDao.saveAndFlush(rel);
            }
        });
    }

    /**
     * Builds a list query from the node's path, tenant and node type; OrgVirtualTreeQueryHelper
     * decides how the path is matched. unChoiceSub filters the node itself out of the result, and
     * choiceSub instead skips any node where the user already has a relation.
     */
    public List<OrgVirtualNode> findSubByParentIds(OrgVirtualNode node) {
        OrgVirtualNodeModel.Request.Query query = new OrgVirtualNodeModel.Request.Query();
        query.setParentIds(node.getParentIds());
        query.setTenantId(node.getTenantId());
        query.setTypeId(node.getNodeTypeId());
        return this.list(query);
    }

    /**
     * Adds the user with controlFlag 1 to each listed node that has no relation for that user.
     * Existing relations, including the one being updated by the caller, are left unchanged. Each
     * node costs one lookup query.
     */
    public void choiceSub(OrgVirtualNode node, Long userId) {
        List<OrgVirtualNode> nodes = this.findSubByParentIds(node);
        Set<OrgVirtualNodeUserRel> insertingRels = nodes.stream()
                .filter(Objects::nonNull)
                .map(orgVirtualNode -> {
                    Optional<OrgVirtualNodeUserRel> rel = orgVirtualUserRelDao.findByOrgVirtualNodeIdAndUserId(orgVirtualNode.getOrgVirtualNodeId(), userId);
                    if (!rel.isPresent()) {
                        OrgVirtualNodeUserRel treeUserRel = new OrgVirtualNodeUserRel();
                        treeUserRel.setTenantId(node.getTenantId());
                        treeUserRel.setOrgVirtualNodeId(orgVirtualNode.getOrgVirtualNodeId());
                        treeUserRel.setUserId(userId);
                        treeUserRel.setTenantId(node.getTenantId());
                        treeUserRel.setControlFlag(1);
                        return treeUserRel;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (!insertingRels.isEmpty()) {
            insertingRels.forEach(orgVirtualUserRelDao::saveAndFlush);
        }
    }

    /**
     * Deletes the user's relation on every listed node except the given one, using each node's own
     * tenant id. The relation at the given node stays, and the caller sets its flag.
     */
    public void unChoiceSub(OrgVirtualNode node, Long userId) {
        List<OrgVirtualNode> nodes = this.findSubByParentIds(node);
        nodes.stream()
                .filter(orgVirtualNode -> !orgVirtualNode.getOrgVirtualNodeId().equals(node.getOrgVirtualNodeId()))
                .forEach(orgVirtualNode -> {
                    orgVirtualUserRelDao.deleteByTenantIdAndUserIdAndOrgVirtualNodeId(orgVirtualNode.getTenantId(), userId, orgVirtualNode.getOrgVirtualNodeId());
                });
    }

    /**
     * Pages relations using the filter from OrgVirtualNodeUserRelQueryHelper, and the named graph
     * "OrgVirtualNodeUserRel.graph" sets which associated data is fetched.
     */
    public Page<OrgVirtualNodeUserRel> currentBindedTrees(OrgVirtualNodeModel.Request.BindedUsers query, Pageable currentPageable) {
        Specification<OrgVirtualNodeUserRel> specification = OrgVirtualNodeUserRelQueryHelper.querySpecification(query);
        return orgVirtualUserRelDao.findAll(specification, currentPageable,
                EntityGraphs.named("OrgVirtualNodeUserRel.graph"));
    }
    /**
     * When isNodeId is false, the request's orgVirtualNodeId holds an organization id. It is
     * resolved to that organization's node of the given type and written back into the query, so
     * the caller's query object is changed. Relations at the node with the given adminFlag are
     * then mapped to their users.
     */
    public List<User> currentBindedAdminInfo(OrgVirtualNodeModel.Request.BindedUsers query,
                                                   Integer adminFlag,Boolean isNodeId,Long typeId) {
        if (!isNodeId) {
            Long virtualId = query.getOrgVirtualNodeId();
            Optional<OrgVirtualNode> optionalOrgVirtualNode = orgVirtualNodeDao.findByNodeTypeIdAndOrgVirtualIdAndTenantId(query.getTenantId(),
                    typeId, virtualId);
            if (!optionalOrgVirtualNode.isPresent()) {
                String message = "无效的虚拟组织id: " + virtualId;
                log.info(message);
                throw new IllegalArgumentException(message);
            }
            query.setOrgVirtualNodeId(optionalOrgVirtualNode.get().getOrgVirtualNodeId());
        }

        List<OrgVirtualNodeUserRel> re= orgVirtualUserRelDao.findByOrgVirtualNodeIdAndAdminFlag(query.getOrgVirtualNodeId(),adminFlag);

        if(CollectionUtils.isEmpty(re)){
            return Collections.emptyList();
        }

        // appResources, account and tenant are set to null on each returned user to keep the
        // result small. If reading one user fails, the error is logged and that user is left out,
        // so the rest of the list is still returned.
        return re.stream().map(rel -> {
        try {
            User user = rel.getUser();
        //去除复杂字段
            user.setAppResources(null);
            user.setAccount(null);
            user.setTenant(null);
            return user;
        } catch (Exception e) {
            log.error("获取用户信息异常{}，userid {}",e,rel.getUserId());
        return null;
        }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 业务组织树导出excel列表
     *
     * @param query
     * @return
     */
    public List<OrgVirtualNodeModel.Response.ExcelExportModel> listNodeToExcel(OrgVirtualNodeModel.Request.ExcelExportQuery query) {
        // Uses the same flat node list as tree, but returns one row per node instead of a linked
        // tree.
        List<OrgVirtualTreeNode> list = orgVirtualNodeDao.treeNodeList(query.getTenantId(), query.getTypeId());
        return buildFlatList(list);
    }

    /**
     * 业务组织树关联账号导出excel列表
     *
     * @param query
     * @return
     */
    public List<OrgVirtualNodeModel.Response.ExcelExportModel> listNodeRelAccountToExcel(OrgVirtualNodeModel.Request.ExcelExportQuery query) {
        // Adds readable labels. controlFlag 1 becomes the current organization plus subordinates,
        // and any other non-null value becomes the current organization only; an adminFlag above 0
        // becomes yes, and 0 or below becomes no. Null flags leave their labels unset.
        List<OrgVirtualNodeModel.Response.ExcelExportModel> list = orgVirtualNodeDao.listNodeRelAccount(query.getTenantId(), query.getTypeId());
        for (OrgVirtualNodeModel.Response.ExcelExportModel model : list) {
            if (null != model.getControlFlag()) {
                model.setControlFlagValue(1 == model.getControlFlag() ? "当前组织及下级组织" : "当前组织");
            }
            if (null != model.getAdminFlag()) {
                model.setAdminFlagValue(model.getAdminFlag().compareTo(0) > 0 ? "是" : "否");
            }
        }

        return list;
    }

    /**
     * Rows keep the input order. Each row gets its node's code and name, plus its parent's code
     * and name when the parent key is in the list. A root, or a node whose parent is not in the
     * list, gets empty parent columns. toMap throws IllegalStateException on duplicate keys.
     */
    private List<OrgVirtualNodeModel.Response.ExcelExportModel> buildFlatList(List<OrgVirtualTreeNode> orgs) {
        Map<Long, OrgVirtualTreeNode> datas = orgs.stream().collect(Collectors.toMap(OrgVirtualTreeNode::getKey, org -> org));
        List<OrgVirtualNodeModel.Response.ExcelExportModel> list = new ArrayList<>();
        for (OrgVirtualTreeNode ele : orgs) {
            OrgVirtualNodeModel.Response.ExcelExportModel model = new OrgVirtualNodeModel.Response.ExcelExportModel();
            model.setOrgCode(ele.getOrgCode());
            model.setOrgName(ele.getOrgName());
            if (null != ele.getPid()) {
                OrgVirtualTreeNode parent = datas.get(ele.getPid());
                if (null != parent) {
                    model.setParentOrgCode(parent.getOrgCode());
                    model.setParentOrgName(parent.getOrgName());
                }
            }
            list.add(model);
        }

        return list;
    }

    /**
     * 动态构建组织树 导入
     *
     * @params dto,tenantId,typeId
     * @return msg
     */
    @Transactional(rollbackFor = Exception.class)
    public String importSave(OrgVirtualNodeImportDto dto, Long tenantId, Long typeId) {
        // Handles one imported row and returns null on success, or the error messages joined with
        // ";". Validation errors, a missing organization and, for a create with a parent code, a
        // missing parent organization are all collected before any write, so one row can report
        // several problems at once.
        List<String> errMsg = new ArrayList<>();
        ExcelValidator.validate(dto);
        if (StringUtils.isNotBlank(dto.getValidatedMessage())) {
            errMsg.add(dto.getValidatedMessage());
        }
        OrgVirtual orgVirtual = orgVirtualService.findByTenantIdAndOrgCode(tenantId, dto.getOrgCode());
        if (null == orgVirtual) {
            errMsg.add("不存在的业务组织[" + dto.getOrgCode() + "]");
        }
        OrgVirtual parentOrg = null;
        if ("新建".equals(dto.getAction()) && StringUtils.isNotBlank(dto.getParentOrgCode())) {
            parentOrg = orgVirtualService.findByTenantIdAndOrgCode(tenantId, dto.getParentOrgCode());
            if (null == parentOrg) {
                errMsg.add("不存在的上级业务组织[" + dto.getParentOrgCode() + "]");
            }
        }
        if (!CollectionUtils.isEmpty(errMsg)) {
            return String.join(";", errMsg);
        }
        // The action "新建" creates a node and "删除" deletes one; any other action does nothing and
        // returns null. Failures from the create or delete are caught and returned as text, so
        // this method returns normally and the caller sees the failure only in the returned
        // string.
        switch (dto.getAction()) {
            case "新建":
                try {
                    this.importBuildNode(tenantId, typeId, orgVirtual, parentOrg);
                } catch (Exception ex) {
                    errMsg.add(ex.getMessage());
                }
                break;
            case "删除":
                try {
                    this.importRemoveNode(tenantId, typeId, orgVirtual);
                } catch (Exception ex) {
                    errMsg.add(ex.getMessage());
                }
                break;
            default:
        }
        if (!CollectionUtils.isEmpty(errMsg)) {
            return String.join(";", errMsg);
        }
        return null;
    }

    /**
     * Finds the node of this type for the organization and removes it through currentDelete, so a
     * node with children or bound users is refused. A missing node throws with the organization
     * code in the message.
     */
    @Transactional(rollbackFor = Exception.class)
    public void importRemoveNode(Long tenantId, long typeId, OrgVirtual orgVirtual) {
        if (orgVirtual == null) {
            return;
        }
        Optional<OrgVirtualNode> temp = orgVirtualNodeDao.findByNodeTypeIdAndOrgVirtualId(typeId, orgVirtual.getOrgVirtualId());
        if (temp.isPresent()) {
            this.currentDelete(tenantId, temp.get().getOrgVirtualNodeId());
        } else {
            String message = "不存在的业务组织[" + orgVirtual.getOrgCode() + "]";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * With no parent organization, the row creates the root, which fails if the tree already has
     * one. Otherwise the parent organization must already have a node in this tree, and the new
     * node is appended under it with every check in currentAppend.
     */
    @Transactional(rollbackFor = Exception.class)
    public void importBuildNode(Long tenantId, long typeId, OrgVirtual orgVirtual, OrgVirtual parentOrg) {
        if (null == parentOrg) {
            this.currentCreate(typeId, tenantId, orgVirtual.getOrgVirtualId());
        } else {
            Optional<OrgVirtualNode> temp = orgVirtualNodeDao.findByNodeTypeIdAndOrgVirtualId(typeId, parentOrg.getOrgVirtualId());
            if (!temp.isPresent()) {
                String message = "不存在的上级业务组织[" + parentOrg.getOrgCode() + "]";
                log.info(message);
                throw new IllegalArgumentException(message);
            }
            OrgVirtualNodeModel.Request.Append append = new OrgVirtualNodeModel.Request.Append();
            append.setOrgVirtualId(orgVirtual.getOrgVirtualId());
            append.setTenantId(tenantId);
            append.setParentId(temp.get().getOrgVirtualNodeId());
            this.currentAppend(append);
        }
    }

    /**
     * 依据typeId,userId 获取所属树业务组织
     *
     * @param typeId
     * @param userId
     * @param tenantId
     * @return
     */
    public List<OrgVirtualModel.Response.Model> listByUserId(Long typeId, Long userId, Long tenantId) {
        // Delegates to the DAO query by node type, user and tenant.
        return orgVirtualNodeDao.listByUserId(typeId, userId, tenantId);
    }

    /**
     * 依据 企业还是节点级别查询 SELF 查当前、   PARENT  查询当前父级级（上级）、CHILDREN查询下级
     *
     * @param nodeId
     * @param tenantId
     * @param scope
     * @return
     */
    public List<OrgVirtualModel.Response.Model> listByNodeId(Long nodeId, Long tenantId, TreeModel.Scope scope) {
        // The node must exist for the tenant, and the DAO then selects related nodes by scope
        // using the loaded node.
        OrgVirtualNode node = orgVirtualNodeDao.findByTenantIdAndOrgVirtualNodeId(tenantId, nodeId)
                .orElseThrow(() -> new IllegalArgumentException("未找到业务组织树（" + nodeId + ")"));
        return orgVirtualNodeDao.listByNodeId(node, scope);
    }

    /**
     * Loads models for the key set, matched by id or otherwise as byId says. For SELF they are
     * returned as loaded; for other scopes each model gets its related nodes attached, with one
     * DAO query per model.
     */
    public List<OrgVirtualModel.Response.Model> listByKeys(Long tenantId, TreeModel.Scope scope, Integer nodeTypeId, boolean byId, Set<String> keySet) {
        List<OrgVirtualModel.Response.Model> models = orgVirtualNodeDao.listByKeys(tenantId, nodeTypeId, byId, keySet);
        if (TreeModel.Scope.SELF.equals(scope)) {
            return models;
        }
        for (OrgVirtualModel.Response.Model model : models) {
            // A transient node holds only the fields copied from the model, so listByNodeId can
            // query by scope; it is never saved.
            OrgVirtualNode node = new OrgVirtualNode();
            node.setNodeTypeId(model.getNodeTypeId());
            node.setOrgVirtualNodeId(model.getOrgVirtualNodeId());
            node.setParentId(model.getParentId());
            node.setParentIds(model.getParentIds());
            node.setTenantId(model.getTenantId());
            List<OrgVirtualModel.Response.Model> list = orgVirtualNodeDao.listByNodeId(node, scope);
            // The model is removed from its own related list. For PARENTS the rest becomes its
            // parents, for CHILDREN its children, and for any other scope the list is fetched but
            // not attached.
            list = list.stream().filter(m -> !m.getOrgVirtualNodeId().equals(model.getOrgVirtualNodeId())).collect(Collectors.toList());
            switch (scope) {
                case PARENTS:
                    model.setParents(list);
                    break;
                case CHILDREN:
                    model.setChildren(list);
                    break;
                default:
            }
        }
        return models;
    }


    /**
     * 依据 企业还是节点级别查询 SELF 查当前、   PARENT  查询当前父级级（上级）、CHILDREN查询下级  并生成树形结构
     *
     * @param nodeId
     * @param tenantId
     * @param scope
     * @return
     */
    public OrgVirtualModel.Response.Model treeByNodeId(Long nodeId, Long tenantId, TreeModel.Scope scope) {
        // Fetches the flat scoped list and links it into a tree; an empty list gives null.
        List<OrgVirtualModel.Response.Model> list = listByNodeId(nodeId, tenantId, scope);
        return buildTree(list);
    }

    /**
     * Links models by parentId and sets each one's level from its path. The root starts as the
     * first element and is replaced by any element with a null parentId, so for a list with no
     * true root the first element is returned. toMap throws IllegalStateException on duplicate
     * node ids.
     */
    private OrgVirtualModel.Response.Model buildTree(List<OrgVirtualModel.Response.Model> orgs) {
        if (CollectionUtils.isEmpty(orgs)) {
            return null;
        }
        Map<Long, OrgVirtualModel.Response.Model> datas = orgs.stream().collect(Collectors.toMap(OrgVirtualModel.Response.Model::getOrgVirtualNodeId, org -> org));
        OrgVirtualModel.Response.Model root = orgs.get(0);
        for (OrgVirtualModel.Response.Model ele : orgs) {
            // The level is the number of slashes in the path plus one. Example: "42#" gives 1,
            // "42#57/" gives 2 and "42#57/63/" gives 3.
            int level = StringHelp.getCount(ele.getParentIds(), "/") + 1;
            ele.setLevel(level);
            // An element whose parent is not in the list and whose path ends with its own id, such
            // as the top of a subtree list, is left unattached. A true root is not skipped here:
            // its path "42#" does not end with "42/", so it reaches the null parentId branch
            // below.
            if (null == datas.get(ele.getParentId()) && ele.getParentIds().endsWith(ele.getOrgVirtualNodeId() + "/")) {
                continue;
            }
            if (null != ele.getParentId()) {
                OrgVirtualModel.Response.Model parent = datas.get(ele.getParentId());
                // As in buildTreeForPage, the first child creates the parent's set and later
                // children are added to it.
                if (CollectionUtils.isEmpty(parent.getChildren())) {
                    Set<OrgVirtualModel.Response.Model> children = Stream.of(ele).collect(Collectors.toSet());
                    parent.setChildren(children);
                } else {
                    parent.getChildren().add(ele);
                }
            } else {
                root = ele;
            }
        }
        return root;
    }
}
