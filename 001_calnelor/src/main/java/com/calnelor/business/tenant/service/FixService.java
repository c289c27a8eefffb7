/*
 * Walks every user in pages of 500 ordered by id and asks the user service to rebuild each user's
 * org bindings. It counts successes and failures and logs both totals at the end.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.dao.UserDao;
import com.calnelor.entity.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * 数据修复
 */
@Service
public class FixService {

    private static final Logger log = LoggerFactory.getLogger(FixService.class);

    private static final int PAGE_SIZE = 500;

    private final UserDao userDao;
    private final UserService userService;

    public FixService(UserDao userDao, UserService userService) {
        this.userDao = userDao;
        this.userService = userService;
    }

    /**
     * Re-binds every user to the orgs already stored for it, page by page; a user that fails is
     * logged and skipped.
     */
    public void fixAllUserOrgs() {
        // A fixed id order makes each page continue where the previous one stopped.
        Pageable pageable = PageRequest.of(0, PAGE_SIZE, Sort.by(Sort.Direction.ASC, "id"));
        Page<User> page;
        int fixed = 0;
        int failed = 0;
        do {
            page = userDao.findAll(pageable);
            for (User user : page.getContent()) {
                try {
                    userService.fixUserOrg(user);
                    fixed++;
                } catch (RuntimeException e) {
                    failed++;
                    log.warn("fix user({}) orgs failed: {}", user.getId(), e.getMessage());
                }
            }
            // With 1200 users the loop reads pages 0, 1 and 2 (500, 500 and 200 rows) and stops
            // because page 2 has no next.
            pageable = pageable.next();
        } while (page.hasNext());
        log.info("fixAllUserOrgs finished, fixed = {}, failed = {}", fixed, failed);
    }
}
