/*
 * Persists tenant single sign-on configurations and their SAML details through three DAOs. save is
 * the only method that inserts rows. It keeps at most one configuration per tenant, requires the
 * tenant to exist, and for SAML requests stores the main row first so that its generated id can
 * link the SsoSaml child. deleteById removes the child before the parent, while the list and page
 * reads filter through SsoConfHelper's specification.
 */
package com.calnelor.business.sso.service;

import com.calnelor.api.model.SsoConfModel;
import com.calnelor.dao.SsoConfDao;
import com.calnelor.dao.SsoSamlDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.SsoConf;
import com.calnelor.entity.SsoSaml;
import com.calnelor.entity.Tenant;
import com.calnelor.query.SsoConfHelper;

import java.security.InvalidParameterException;
import java.util.List;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SsoConfService {

    @Resource
    private SsoConfDao ssoConfDao;

    @Resource
    private SsoSamlDao ssoSamlDao;

    @Resource
    private TenantDao tenantDao;

    public List<SsoConf> listAllConf(){
        return ssoConfDao.findAll();
    }

    public List<SsoConf> listConf(SsoConfModel.Request.Query query,Sort sort){
        return ssoConfDao.findAll(SsoConfHelper.querySpecification(query),sort);
    }

    /**
     * Both saveAndFlush calls run in one transaction, so a failure while storing the SAML row also
     * rolls back the main row.
     */
    @Transactional
    public SsoConf save(SsoConfModel.Request.Save model){
        SsoConf main = new SsoConf();
        BeanUtils.copyProperties(model,main);
        // tenantId is copied from the model by name. Any existing row for that tenant rejects the
        // request, which keeps at most one configuration per tenant.
        List existList = ssoConfDao.findByTenantId(main.getTenantId());
        if(!CollectionUtils .isEmpty(existList)){
            throw new IllegalArgumentException("当前租户已经配置");
        }
        // The tenant is loaded after the duplicate check because its tenant code is needed for the
        // main row and for the SAML alias.
        Tenant tenant = tenantDao.findById(main.getTenantId()).orElseThrow(()-> new IllegalArgumentException("租户Id不存在！"));

        if(model instanceof SsoConfModel.Request.SamlCreate){
            SsoConfModel.Request.SamlSave samlSave = ((SsoConfModel.Request.SamlCreate) model).getSaml();
            if(samlSave == null){
                throw new IllegalArgumentException("saml协议配置不能为空！");
            }
            main.setTenantCode(tenant.getTenantCode());
            // Flushing here makes the generated id available before the child row references it
            // through ssoId.
            ssoConfDao.saveAndFlush(main);

            SsoSaml saml = new SsoSaml();
            BeanUtils.copyProperties(samlSave,saml);
            saml.setSsoId(main.getId());
            // The alias is always the tenant code, overriding any alias copied from the request.
            saml.setAlias(main.getTenantCode());
            saml.setTenantId(main.getTenantId());

            ssoSamlDao.saveAndFlush(saml);
            // The saved child is attached so the returned object carries its SAML details.
            main.setSsoSaml(saml);
        }else if(model instanceof SsoConfModel.Request.Oauth2Create){

        }else if(model instanceof SsoConfModel.Request.JwtCreate){

        }
        return main;
    }

    public SsoConf findById(Long id){
        // Returns null instead of throwing when the id is unknown.
        return ssoConfDao.findById(id).orElse(null);
    }

    public void deleteById(long id) {
        SsoConf ssoConf = ssoConfDao.findById(id).orElseThrow(() -> new IllegalArgumentException("Id 不存在:" + id));

        // The SAML child row is removed before its parent configuration row.
        if(ssoConf.getSsoSaml() != null){
            ssoSamlDao.deleteById(ssoConf.getSsoSaml().getId());
        }
        ssoConfDao.deleteById(id);
    }

    public Page<SsoConf> page(SsoConfModel.Request.Query query, Pageable pageable){
        Page<SsoConf> confPage = ssoConfDao.findAll(SsoConfHelper.querySpecification(query),pageable);
        return confPage;
    }

    public void update(SsoConfModel.Request.Update model){
        // An unknown id raises InvalidParameterException.
        SsoConf ssoConf = ssoConfDao.findById(model.getId()).orElseThrow(() -> new InvalidParameterException("配置ID不存在！"));
    }

}
