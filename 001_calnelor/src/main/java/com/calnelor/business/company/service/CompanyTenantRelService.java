/*
 * Manages links between a company in a tenant and a related tenant, each link holding a bit set of
 * sharing switches plus start dates for invoice and statement history. Reads go through the
 * relation DAO with the named entity graph "CompanyTenantRel.graph". info builds a response and
 * rebuilds one history entry per switch that is still on, taken from the audit rows. update and
 * save both pass through fillRelAndAudit, which applies the new switches and dates to the entity
 * and returns an unsaved audit row. They save the relation first so its id can be set on the audit
 * before the audit is saved.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyTenantRelAuditDao;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.company.Switch;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRelAudit;
import com.calnelor.entity.Tenant;
import com.calnelor.query.CompanyTenantRelQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 公司租户关联关系
 */
@Service
public class CompanyTenantRelService {
    private static final Logger log = LoggerFactory.getLogger(CompanyTenantRelService.class);

    private final CompanyTenantRelDao companyTenantRelDao;
    private final CompanyTenantRelAuditDao auditDao;
    private final CompanyDao companyDao;
    private final TenantDao tenantDao;

    public CompanyTenantRelService(CompanyTenantRelDao companyTenantRelDao, CompanyTenantRelAuditDao auditDao, CompanyDao companyDao, TenantDao tenantDao) {
        this.companyTenantRelDao = companyTenantRelDao;
        this.auditDao = auditDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
    }

    /**
     * Filters with the Specification that the query helper builds from the query model, and pages
     * the result with the given Pageable.
     */
    public Page<CompanyTenantRel> page(CompanyTenantRelModel.Request.Query query, Pageable pageable) {
        Specification<CompanyTenantRel> specification = CompanyTenantRelQueryHelper.querySpecification(query);
        Page<CompanyTenantRel> page = this.companyTenantRelDao.findAll(
            specification,
            pageable,
            EntityGraphs.named("CompanyTenantRel.graph")
        );
        return page;
    }

    public List<CompanyTenantRel> list(CompanyTenantRelModel.Request.Query query, Sort sort) {
        Specification<CompanyTenantRel> specification = CompanyTenantRelQueryHelper.querySpecification(query);
        List<CompanyTenantRel> list = this.companyTenantRelDao.findAll(
            specification,
            sort,
            EntityGraphs.named("CompanyTenantRel.graph")
        );
        return list;
    }

    public List<CompanyTenantRel> list(Specification<CompanyTenantRel> specification, Sort sort) {
        return this.companyTenantRelDao.findAll(
            specification,
            sort,
            EntityGraphs.named("CompanyTenantRel.graph")
        );
    }

    /**
     * Throws IllegalArgumentException when no relation has this id, so callers never get null.
     */
    public CompanyTenantRel findById(long relId) {
        return this.companyTenantRelDao.findById(
            relId,
            EntityGraphs.named("CompanyTenantRel.graph")
        ).orElseThrow(() -> new IllegalArgumentException("未找到公司租户关联关系实体"));
    }

    /**
     * Asks for only the companyId and hostTenant attributes, and returns null instead of throwing
     * when the company is not found.
     */
    public Tenant findHostTenantByCompanyId(long companyId) {
        Optional<Company> companyOptional = this.companyDao.findOne(CompanyModel.Request.Query.builder()
            .companyId(companyId)
            .attributes(Stream.of(
                "companyId",
                "hostTenant"
            ).collect(Collectors.toSet()))
            .build());

        return companyOptional.map(Company::getHostTenant).orElse(null);
    }

    public CompanyTenantRelModel.Response.Info info(long relId) {
        CompanyTenantRel rel = this.findById(relId);
        Company company = rel.getCompany();
        // The host tenant is looked up only when the company and its host tenant id are both
        // present; if that tenant row is missing, the host fields stay unset.
        if(Objects.nonNull(company) && Objects.nonNull(company.getHostTenantId())) {
            Optional<Tenant> hostTenantOptional = tenantDao.findById(company.getHostTenantId());
            hostTenantOptional.ifPresent(rel::fillHostTenant);
        }
        CompanyTenantRelModel.Response.Info info = this.infoTrans(rel);

        // A null switch value counts as 0, so every audit then masks to 0 and the history list
        // comes back empty.
        int switches = Objects.nonNull(rel.getSwitches()) ? rel.getSwitches() : 0;
        // Number of switch flags the current value decodes to; loopSwitch uses it to stop early
        // once each of them has a history entry.
        int switchSize = BinaryUtils.fromBinary(switches, Switch.class).size();
        List<CompanyTenantRelAudit> audits = this.auditDao.findAuditsByRelId(rel.getId(), rel.getSwitches());

        // 存储当前关联关系的历史生效时间列表
        Map<Switch, CompanyTenantRelModel.Response.History> historiesMap = new HashMap<>();
        for (CompanyTenantRelAudit audit : audits) {
            int auditSwitches = Objects.isNull(audit.getSwitches()) ? 0 : audit.getSwitches();
            // Masks out switches that have been turned off since this audit, so only switches that
            // are on now can produce history.
            auditSwitches = auditSwitches & switches;
            // 当前这条历史数据已经被关闭或者删除了，就跳过
            if (auditSwitches == 0) {
                continue;
            }

            int switchAdditions = Objects.isNull(audit.getSwitchAdditions()) ? 0 : audit.getSwitchAdditions();
            // 只保留当前仍开启的开关
            switchAdditions = switchAdditions & switches;

            // Walks every Switch; loopSwitch returns false once all current switches have an
            // entry, and that ends this audit's loop.
            for(Switch switchMask: Switch.values()) {
                boolean res = this.loopSwitch(switchMask, switchAdditions, historiesMap, audit, auditSwitches, switchSize);
                if (!res) {
                    break;
                }
            }
        }
        // A HashMap gives no stable order, so the list is sorted by switch before it is returned.
        List<CompanyTenantRelModel.Response.History> histories = new ArrayList<>(historiesMap.values());
        if(!histories.isEmpty()) {
            // 按开关ID升序排列
            histories.sort(Comparator.comparing(CompanyTenantRelModel.Response.History::getOnSwitch));
        }
        info.setHistories(histories);

        return info;
    }

    /**
     * Only the caller's own tenant may edit the link when the company has a host tenant; a company
     * with no host tenant passes this check.
     */
    @Transactional(rollbackFor = Exception.class)
    public void update(long relId, CompanyTenantRelModel.Request.Update model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();

        CompanyTenantRel existRel = this.findById(relId);
        Optional<Company> companyOptional = companyDao.findById(existRel.getCompanyId());
        if(!companyOptional.isPresent()) {
            throw new IllegalArgumentException("该公司(" + existRel.getCompanyId() + ")已经不存在了");
        }
        Company company = companyOptional.get();
        Long hostTenantId = company.getHostTenantId();
        if(!Objects.isNull(hostTenantId) && !hostTenantId.equals(authorizedUser.getTenantId())) {
            throw new IllegalArgumentException("该公司(" + existRel.getCompanyId() + ")的主租户已经不是您当前登录账户的租户了");
        }

        // 填充关联关系及审计数据
        int newSwitches = Switch.toValue(model.getSwitches());
        // The stored switches are passed as the old value before fillRelAndAudit overwrites them
        // on the entity; reading them after the call would yield no additions.
        CompanyTenantRelAudit audit = this.fillRelAndAudit(
            existRel,
            newSwitches,
            existRel.getSwitches(),
            model.getInvoiceStartDate(),
            model.getStatementStartDate()
        );
        // The relation is flushed before the audit so that a newly assigned id is available for
        // audit.setRelId.
        existRel = companyTenantRelDao.saveAndFlush(existRel);

        audit.setRelId(existRel.getId());
        audit.setRemark(model.getRemark());
        auditDao.saveAndFlush(audit);
    }

    /**
     * Finds the link by companyId, tenantId and relatedTenantId, and creates it only if it is
     * missing; an existing link keeps its identity and inviting-company fields. existSwitches
     * comes from the caller, not from the loaded entity.
     */
    @Transactional(rollbackFor = Exception.class)
    public CompanyTenantRel save (
        long invitingCompanyId,
        String invitingCompanyName,
        long companyId,
        long tenantId,
        long  relatedCompanyId,
        long  relatedTenantId,
        int switches,
        int existSwitches,
        Date invoiceStartDate,
        Date statementStartDate,
        String remark
    ) {
        CompanyTenantRel rel = companyTenantRelDao.findByCompanyIdAndTenantIdAndRelatedTenantId(companyId, tenantId, relatedTenantId);
        if(Objects.isNull(rel)) {
            rel = new CompanyTenantRel();
            // 发起公司ID
            rel.setInvitingCompanyId(invitingCompanyId);
            rel.setInvitingCompanyName(invitingCompanyName);
            rel.setCompanyId(companyId);
            rel.setTenantId(tenantId);
            rel.setRelatedCompanyId(relatedCompanyId);
            rel.setRelatedTenantId(relatedTenantId);
            rel.setSwitches(switches);
        }

        CompanyTenantRelAudit audit = this.fillRelAndAudit(rel, switches, existSwitches, invoiceStartDate, statementStartDate);
        rel = companyTenantRelDao.saveAndFlush(rel);

        audit.setRelId(rel.getId());
        audit.setRemark(remark);
        auditDao.saveAndFlush(audit);

        return rel;
    }

    /**
     * The XOR gives the bits that changed and the AND keeps those now on. For example, old 0b01
     * and new 0b11 give diff 0b10 and additions 0b10. A switch that stays on but moves its start
     * date to another day is also counted as an addition. The entity is changed in place, and the
     * audit is returned unsaved without relId or remark.
     */
    public CompanyTenantRelAudit fillRelAndAudit(CompanyTenantRel rel, int switches, int existSwitches, Date invoiceStartDate, Date statementStartDate) {
        CompanyTenantRelAudit audit = new CompanyTenantRelAudit();

        int switchDiffs = existSwitches ^ switches;
        int switchAdditions = switchDiffs & switches;

        rel.setSwitches(switches);
        // An enabled invoice switch needs a start date; turning it off clears the start date but
        // leaves the granted time as it was.
        if(BinaryUtils.is(Switch.INVOICE, switches)) {
            if(Objects.isNull(invoiceStartDate)) {
                throw new IllegalArgumentException("开启包含历史发票必须填写共享历史发票起始日期");
            }
            audit.setInvoiceStartDate(invoiceStartDate);
            if(Objects.isNull(rel.getInvoiceStartDate()) || !DateUtils.isSameDay(invoiceStartDate, rel.getInvoiceStartDate())) {
                switchAdditions |= BinaryUtils.toBinary(Switch.INVOICE);
            }
            rel.setInvoiceStartDate(invoiceStartDate);
            // The granted time is refreshed whenever the switch is on, even if nothing about it
            // changed.
            Date now = Calendar.getInstance().getTime();
            rel.setInvoiceGrantedTime(now);
        } else {
            rel.setInvoiceStartDate(null);
        }
        // If the statement branch ran, its timestamp is reused as the audit create time; otherwise
        // a new time is taken below.
        Date now = null;
        if(BinaryUtils.is(Switch.STATEMENT, switches)) {
            if(Objects.isNull(statementStartDate)) {
                throw new IllegalArgumentException("开启包含历史结算单必须填写共享历史结算单起始日期");
            }
            audit.setStatementStartDate(statementStartDate);
            if(Objects.isNull(rel.getStatementStartDate()) || !DateUtils.isSameDay(statementStartDate, rel.getStatementStartDate())) {
                switchAdditions |= BinaryUtils.toBinary(Switch.STATEMENT);
            }
            rel.setStatementStartDate(statementStartDate);
            now = Calendar.getInstance().getTime();
            rel.setStatementGrantedTime(now);
        } else {
            rel.setStatementStartDate(null);
        }

        audit.setSwitches(switches);
        audit.setSwitchAdditions(switchAdditions);
        if(Objects.isNull(now)) {
            now = Calendar.getInstance().getTime();
        }
        audit.setCreateTime(now);
        return audit;
    }

    private CompanyTenantRelModel.Response.Info infoTrans(CompanyTenantRel rel) {
        CompanyTenantRelModel.Response.Info info = new CompanyTenantRelModel.Response.Info();
        info.setCompanyId(rel.getCompanyId());
        info.setCompanyName(rel.getCompanyName());
        info.setTaxNum(rel.getTaxNum());

        info.setTenantId(rel.getTenantId());
        info.setTenantName(rel.getTenantName());
        info.setHostTenantId(rel.getHostTenantId());
        info.setHostTenantName(rel.getHostTenantName());

        info.setRelatedCompanyId(rel.getRelatedCompanyId());
        info.setRelatedCompanyName(rel.getRelatedCompanyName());
        info.setRelatedTaxNum(rel.getRelatedTaxNum());

        info.setRelatedTenantId(rel.getRelatedTenantId());
        info.setRelatedTenantName(rel.getRelatedTenantName());

        return info;
    }

    /**
     * Only switches in this audit's additions create an entry, and the first audit met for a
     * switch wins. Returns false when the map holds switchSize entries; for example, with two
     * switches on, it stops after both INVOICE and STATEMENT are recorded.
     */
    private boolean loopSwitch(Switch switchMask, int switchAdditions, Map<Switch, CompanyTenantRelModel.Response.History> historiesMap, CompanyTenantRelAudit audit, int auditSwitches, int switchSize) {
        if (BinaryUtils.is(switchMask, switchAdditions)) {
            // 已经存入对应开关的生效历史，则不再记录
            if (historiesMap.containsKey(switchMask)) {
                return Boolean.TRUE;
            }

            CompanyTenantRelModel.Response.History history = new CompanyTenantRelModel.Response.History();
            // Stores the audit's switches after masking with the current value, not the raw audit
            // value.
            history.setSwitches(auditSwitches);
            history.setOnSwitch(switchMask);
            // Only INVOICE and STATEMENT have start dates; any other switch gets a history entry
            // with no start date.
            if (Switch.INVOICE.equals(switchMask)) {
                history.setStartDate(audit.getInvoiceStartDate());
            } else if (Switch.STATEMENT.equals(switchMask)) {
                history.setStartDate(audit.getStatementStartDate());
            }
            history.setGrantTime(audit.getCreateTime());
            history.setRemark(audit.getRemark());

            historiesMap.put(switchMask, history);
            // 监测是否所有历史记录都查到了
            boolean isOver = historiesMap.size() == switchSize;
            if (isOver) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
