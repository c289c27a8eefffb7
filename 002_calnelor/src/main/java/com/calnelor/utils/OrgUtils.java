/*
 * Static helpers over an org hierarchy whose path strings (parentIds) list numeric org ids, each
 * followed by a separator character defined by OrgType. The path helpers pull ids out of such
 * strings with a regular expression: a run of digits followed by one separator. Depending on the
 * method, the ids come back as a set, as the last matching id, or in root-first order.
 * generateTree rebuilds an OrgStruct tree from a flat list by sorting on these paths and walking
 * them with a stack of the current ancestor chain. The collection helpers compress a set of paths,
 * find the child ids that follow a given id, and map org ids to their ancestors.
 */
package com.calnelor.utils;

import com.calnelor.entity.OrgStruct;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrgUtils {

    private static final Logger logger = LoggerFactory.getLogger(OrgUtils.class);

    /**
     * OrgStruct 数组构建对象树
     * @param nodes 节点列表
     * @return 对象树根节点
     */
    public static OrgStruct generateTree(List<OrgStruct> nodes) {
        // 根据 parentIds 排序
        nodes.sort(Comparator.comparing(OrgStruct::getParentIds));
        // Sorting in place reorders the caller's list. Lexicographic order puts a path before its
        // own extensions, so a parent is met before its descendants. The first non-null node
        // becomes the root.
        OrgStruct treeRoot = null;
        // Holds the chain from the root to the most recently added node; findParent pops it back
        // to the matching ancestor.
        Stack<OrgStruct> stack = new Stack<>();

        for (OrgStruct nodeObj : nodes) {
            if (nodeObj == null) {
                continue;
            }
            // 设置 tree root
            if (stack.empty() && treeRoot == null) {
                treeRoot = nodeObj;
                stack.push(nodeObj);
                logger.debug("set tree root = " + nodeObj.getOrgName() + "(" + nodeObj.getOrgId() + ")");
                continue;
            }
            // Example: root A(1), then B(2, parent 1), C(5, parent 2), D(3, parent 1). The stack
            // grows to [A,B,C]; for D, C and B are popped until A matches, leaving [A,D].
            OrgStruct parent = findParent(stack, nodeObj.getParentId());
            // A node whose parent is not on the stack is left out of the tree. Because findParent
            // has then emptied the stack, every later node is skipped too, since only the root
            // branch pushes onto an empty stack.
            if (parent == null) {
                logger.debug(nodeObj.getOrgName() + "(" + nodeObj.getOrgId() + ").parent(" + nodeObj.getParentId() + ") == null, continue");
                continue;
            }
            logger.debug(nodeObj.getOrgName() + "(" + nodeObj.getOrgId() + ").parent = " + parent.getOrgName() + "(" + parent.getOrgId() + ")");
            stack.push(nodeObj);
            logger.debug("stack.push " + nodeObj.getOrgName() + "(" + nodeObj.getOrgId() + ")");
            if (logger.isDebugEnabled()) {
                String stringBuilder = stack.stream().map(org -> org.getOrgName() + "(" + org.getOrgId() + ")" + ",").collect(Collectors.joining());
                logger.debug("stack: [" + stringBuilder + "]");
            }
            // 添加子节点
            logger.debug(parent.getOrgName() + "(" + parent.getOrgId() + ").addChild " + nodeObj.getOrgName() + "(" + nodeObj.getOrgId() + ")");
            parent.addChild(nodeObj);
            if (logger.isDebugEnabled()) {
            }
        }
        return treeRoot;
    }

    /**
     * Pops non-matching nodes off the shared stack until the top has parentId, so the caller's
     * stack is permanently shortened. It returns null when parentId is null or the stack runs out.
     */
    private static <O extends Org<O>> O findParent(Stack<O> stack,Long parentId) {
        if (parentId == null) {
            logger.debug("parentId == null, return null");
            return null;
        }
        if (logger.isDebugEnabled()) {
            String stackLog = stack.stream().map(org -> org.getOrgName() + "(" + org.getOrgId() + ")" + ",").collect(Collectors.joining());
            logger.debug("parentId = " + parentId + ", stack: [" + stackLog + "]");
        }
        while (!stack.isEmpty()) {
            O node = stack.peek();
            logger.debug("stack.peek = " + node.getOrgName() + "(" + node.getOrgId() + ")");
            logger.debug("node.orgStructId = " + node.getOrgId() + ", parentId = " + parentId);
            if (Objects.equals(node.getOrgId(), parentId)) {
                logger.debug("found parent = " + node.getOrgName() + "(" + node.getOrgId() + ")");
                return node;
            }
            O popNode = stack.pop();
            logger.debug("stack.pop: " + popNode.getOrgName() + "(" + node.getOrgId() + ")");
        }
        logger.debug("stack.isEmpty");
        return null;
    }

    public static Set<Long> findOrgIdInParentIds(String parentIds) {
        logger.debug("parentIds = " + parentIds);
        // Digits directly followed by any one OrgType separator character. Group 1 captures the
        // id.
        String pattern = "(\\d+)" + Arrays.stream(OrgType.values()).map(OrgType::separator).collect(Collectors.joining("|", "[", "]"));
        logger.debug("pattern = " + pattern);
        Matcher matcher = Pattern.compile(pattern).matcher(parentIds);
        // A set, so a repeated id is kept once and path order is lost.
        Set<Long> parentOrgIds = new HashSet<>();
        while (matcher.find()) {
            String group = matcher.group(1);
            try {
                // A digit run beyond the long range, for example twenty digits, throws here; it is
                // logged and skipped.
                Long orgId = Long.parseLong(group);
                parentOrgIds.add(orgId);
            } catch (NumberFormatException e) {
                String message = e.getMessage() + ", value: " + group;
                logger.warn(message);
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("parentOrgIds = " + parentOrgIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        return parentOrgIds;
    }

    public static Set<Long> findCompanyOrgIdsInParentIds(String parentIds) {
        logger.debug("parentIds = " + parentIds);
        // Only ids followed by the COMPANY separator are collected; ids tagged with other types
        // are ignored.
        String pattern = "(\\d+)" + OrgType.COMPANY.separator();
        logger.debug("pattern = " + pattern);
        Matcher matcher = Pattern.compile(pattern).matcher(parentIds);
        Set<Long> companyOrgIds = new HashSet<>();
        while (matcher.find()) {
            String group = matcher.group(1);
            try {
                long companyOrgId = Long.parseLong(group);
                companyOrgIds.add(companyOrgId);
                if (logger.isInfoEnabled()) {
                    logger.info("companyOrgId = " + companyOrgId);
                }
            } catch (NumberFormatException e) {
                String message = e.getMessage() + ", value: " + group;
                logger.warn(message);
            }
        }
        return companyOrgIds;
    }

    /**
     * 从路径Ids中取集团Id
     * @param parentIds 路径Ids
     * @return 集团Id
     */
    public static Long findRootIdInParentIds(String parentIds) {
        // 取最后一个匹配的集团Id
        logger.debug("parentIds = " + parentIds);
        // Only ids followed by the GROUP separator match.
        String pattern = "(\\d+)" + OrgType.GROUP.separator();
        logger.debug("pattern = " + pattern);
        Matcher matcher = Pattern.compile(pattern).matcher(parentIds);
        Long rootId = null;
        while (matcher.find()) {
            String group = matcher.group(1);
            try {
                // Each match overwrites the previous one, so the last one wins. A value that fails
                // to parse keeps the earlier id, and a path without a match gives null.
                rootId = Long.parseLong(group);
            } catch (NumberFormatException e) {
                String message = e.getMessage() + ", value: " + group;
                logger.warn(message);
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("rootId = " + rootId);
        }
        return rootId;
    }

    /**
     * parentIds of the tenant's orgs whose org code is named in modules (comma separated org codes).
     * Blank modules give an empty set.
     */
    public static Set<String> filterParentIdsByModules(Long tenantId, String modules, List<OrgStruct> tenantOrgs) {
        logger.debug("tenantId = " + tenantId + ", modules = " + modules);
        Set<String> filterParentIds = new HashSet<>();
        if (modules == null || modules.trim().isEmpty() || tenantOrgs == null) {
            return filterParentIds;
        }
        // Codes are trimmed and empty entries are dropped, so "a, ,b" becomes {a, b}. tenantId is
        // used only in the log line.
        Set<String> orgCodes = Arrays.stream(modules.split(",")).map(String::trim).filter(code -> !code.isEmpty()).collect(Collectors.toSet());
        for (OrgStruct org : tenantOrgs) {
            // Orgs with a null code or path are skipped, and duplicate paths collapse in the set.
            if (org != null && org.getOrgCode() != null && orgCodes.contains(org.getOrgCode()) && org.getParentIds() != null) {
                filterParentIds.add(org.getParentIds());
            }
        }
        return filterParentIds;
    }


    /**
     * Ids of a parentIds path in path order (root first).
     */
    private static List<Long> orgIdsInPathOrder(String parentIds) {
        // Unlike findOrgIdInParentIds, this keeps path order and repeated ids, which the next-id
        // and ancestor lookups rely on.
        List<Long> ids = new ArrayList<>();
        if (parentIds == null) {
            return ids;
        }
        String pattern = "(\\d+)" + Arrays.stream(OrgType.values()).map(OrgType::separator).collect(Collectors.joining("|", "[", "]"));
        Matcher matcher = Pattern.compile(pattern).matcher(parentIds);
        while (matcher.find()) {
            try {
                ids.add(Long.parseLong(matcher.group(1)));
            } catch (NumberFormatException e) {
                logger.warn(e.getMessage() + ", value: " + matcher.group(1));
            }
        }
        return ids;
    }

    /**
     * Drops the redundant paths: a path that starts with another path of the collection lies under
     * that org and adds nothing to it. Blank paths are dropped too.
     */
    public static Set<String> compressParentIdsCollection(Collection<String> parentIdsCollection) {
        Set<String> result = new HashSet<>();
        if (parentIdsCollection == null) {
            return result;
        }
        // Sorting by length puts every possible prefix ahead of the longer paths it could cover,
        // so one pass suffices. Equal-length distinct paths cannot prefix each other.
        List<String> paths = parentIdsCollection.stream()
                .filter(p -> p != null && !p.trim().isEmpty())
                .distinct()
                .sorted(Comparator.comparingInt(String::length))
                .collect(Collectors.toList());
        for (String path : paths) {
            // Example: for paths P, P followed by more ids, and an unrelated Q, only P and Q are
            // kept.
            if (result.stream().noneMatch(path::startsWith)) {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * The ids that directly follow parentId in the given paths (its children on those paths).
     */
    public static Set<Long> findNextOrgIdInParentIdsByParentId(Collection<String> parentIdsCollection, Long parentId) {
        Set<Long> nextOrgIds = new HashSet<>();
        if (parentIdsCollection == null || parentId == null) {
            return nextOrgIds;
        }
        for (String parentIds : parentIdsCollection) {
            List<Long> ids = orgIdsInPathOrder(parentIds);
            // indexOf finds only the first occurrence. An id that ends the path, or is absent,
            // adds nothing. Example: path ids [1,2,5] with parentId 2 adds 5.
            int index = ids.indexOf(parentId);
            if (index >= 0 && index + 1 < ids.size()) {
                nextOrgIds.add(ids.get(index + 1));
            }
        }
        return nextOrgIds;
    }

    /**
     * For each of orgIds found in the paths, the ids of its ancestors on those paths.
     */
    public static Map<Long, Set<Long>> parentIdsMapOrgIds(Collection<String> parentIdsCollection, Collection<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (parentIdsCollection == null || orgIds == null) {
            return result;
        }
        for (String parentIds : parentIdsCollection) {
            List<Long> ids = orgIdsInPathOrder(parentIds);
            // Starts at the second id because the first has no ancestors, so an org seen only at
            // the head of its paths gets no entry.
            for (int i = 1; i < ids.size(); i++) {
                Long orgId = ids.get(i);
                if (orgIds.contains(orgId)) {
                    // Ancestors from all paths are merged. Example: path ids [1,2,5] with orgIds
                    // {5} maps 5 to {1,2}.
                    result.computeIfAbsent(orgId, k -> new HashSet<>()).addAll(ids.subList(0, i));
                }
            }
        }
        return result;
    }
}
