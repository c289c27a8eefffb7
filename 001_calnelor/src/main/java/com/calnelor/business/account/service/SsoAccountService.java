package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.SsoAccountModel;
import com.calnelor.dao.AccountDao;
import com.calnelor.entity.Account;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 单点登录帐号: the account of a user who signs in through SSO, found by its phone number or
 * created with the given data.
 */
@Service
public class SsoAccountService {

    private static final Logger log = LoggerFactory.getLogger(SsoAccountService.class);

    private final AccountService accountService;

    private final AccountDao accountDao;

    public SsoAccountService(AccountService accountService, AccountDao accountDao) {
        this.accountService = accountService;
        this.accountDao = accountDao;
    }

    /**
     * An account that already holds the phone number is returned as it is; otherwise a new one is
     * created.
     */
    @Transactional(rollbackFor = Exception.class)
    public Account save(SsoAccountModel.Request.Save model) {
        if (StringUtils.isNotBlank(model.getTelPhone())) {
            Account exist = accountDao.findByTelPhone(model.getTelPhone());
            if (exist != null) {
                log.info("sso account exists, telPhone = {}", model.getTelPhone());
                return exist;
            }
        }
        AccountModel.Request.Create create = new AccountModel.Request.Create();
        create.setTelPhone(model.getTelPhone());
        create.setEmail(model.getEmail());
        create.setUsername(model.getUsername());
        create.setPassword(model.getPassword());
        create.setStatus(1);
        return accountService.create(create);
    }
}
