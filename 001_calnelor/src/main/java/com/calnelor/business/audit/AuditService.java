/*
 * Passes paged history lookups straight to AuditCustomizedDao, with the same arguments and the
 * same result.
 */
package com.calnelor.business.audit;

import com.calnelor.dao.AuditCustomizedDao;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class AuditService {

    private static final Logger log = LoggerFactory.getLogger(AuditService.class);

    @Resource
    private AuditCustomizedDao auditCustomizedDao;

    /**
     * The caller chooses the element type T, and this method does not check it, so a mismatch with
     * what the DAO returns shows up only when the page is used.
     */
    public <T> Page<T> findHisByKey(Pageable pageable, Class<?> clazz, Class<?> auditClazz, String key, Object value){
        return auditCustomizedDao.findHisByKey(pageable, clazz, auditClazz, key, value);
    }
}
