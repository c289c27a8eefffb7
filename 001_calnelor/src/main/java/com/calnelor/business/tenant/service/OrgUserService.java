/*
 * Pages the users of an organization through OrgUserExtendDao, either for the given org only or
 * for the org together with what lies under it. The belong variants first resolve the org's
 * parentIds path through OrgStructDao and write it onto the passed business object before
 * querying. An empty path ends the call with IllegalArgumentException. The query-type variants
 * take OrgUserComplexBO and can resolve the org by code instead of by id.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.user.OrgUserExtendDao;
import com.calnelor.dto.user.OrgUserDTO;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class OrgUserService {
    private final OrgStructDao orgStructDao;
    private final OrgUserExtendDao orgUserExtendDao;

    public OrgUserService(OrgStructDao orgStructDao, OrgUserExtendDao orgUserExtendDao) {
        this.orgStructDao = orgStructDao;
        this.orgUserExtendDao = orgUserExtendDao;
    }

    /**
     * Read-only transaction; the DAO query runs directly with the caller's filter object.
     */
    @Transactional(readOnly = true, rollbackFor = RuntimeException.class)
    public Page<OrgUserDTO> pageByCurrentOrg(Pageable pageable, OrgUserBO orgUserBO) {
        return orgUserExtendDao.pageByCurrentOrg(pageable, orgUserBO);
    }

    @Transactional(readOnly = true, rollbackFor = RuntimeException.class)
    public Page<OrgUserDTO> pageByBelongOrg(Pageable pageable, OrgUserBO orgUserBO) {
        String parentIds = orgStructDao.findCommittedParentIdsByOrgId(orgUserBO.getOrgId());
        if(StringUtils.isEmpty(parentIds)) {
            throw new IllegalArgumentException("没有查询到组织节点");
        }
        // Mutates the caller's object, so the resolved path stays on it after the call.
        orgUserBO.setParentIds(parentIds);
        return orgUserExtendDao.pageByBelongOrg(pageable, orgUserBO);
    }

    /**
     * Unlike the first two methods, neither query-type variant declares a transaction here.
     */
    public Page<OrgUserDTO> pageByCurrentOrgQueryType(Pageable pageable, OrgUserComplexBO orgUserBO) {
        return orgUserExtendDao.pageByCurrentOrgQueryType(pageable, orgUserBO);
    }

    public Page<OrgUserDTO> pageByBelongOrgQueryType(Pageable pageable, OrgUserComplexBO orgUserBO) {
        String parentIds = null;
        // queryType 2: look up by org code, otherwise by org id
        if(orgUserBO.getQueryType().intValue() == 2) {
            // A code can yield several paths. The first element in the set's iteration order is
            // used, so with several matches the chosen path depends on that order.
            Set<String> parentIdsSet = orgStructDao.findParentIdsByOrgCode(orgUserBO.getOrgCode());
            if(!CollectionUtils.isEmpty(parentIdsSet)) {
                //获取哪一个？
                parentIds = parentIdsSet.stream().findFirst().orElse(null);
            }
        } else {
            parentIds = orgStructDao.findCommittedParentIdsByOrgId(orgUserBO.getOrgId());
        }
        // Covers both branches: an empty code lookup and a missing id lookup both end here with
        // IllegalArgumentException.
        if(StringUtils.isEmpty(parentIds)) {
            throw new IllegalArgumentException("没有查询到组织节点");
        }
        orgUserBO.setParentIds(parentIds);
        return orgUserExtendDao.pageByBelongOrgQueryType(pageable, orgUserBO);
    }
}
