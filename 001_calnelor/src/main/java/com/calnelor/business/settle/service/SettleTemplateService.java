/*
 * Looks up the page templates of a settle flow in two queries: first the template ids bound to the
 * flow, then the templates with those ids, which are then sorted in memory by their sort value.
 */
package com.calnelor.business.settle.service;

import com.calnelor.dao.SettleTemplateDao;
import com.calnelor.entity.SettleTemplate;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 入驻页面模板
 */
@Service
public class SettleTemplateService {

    private final SettleTemplateDao templateDao;

    public SettleTemplateService(SettleTemplateDao templateDao) {
        this.templateDao = templateDao;
    }

    /**
     * The templates bound to a flow (through bss_settle_flow_template_rel), in their sort order.
     */
    public List<SettleTemplate> findByFlowId(Long flowId) {
        List<Long> templateIds = this.templateDao.findTemplateIdByFlowId(flowId);
        // No ids gives an empty, mutable list and skips the second query.
        if (templateIds == null || templateIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<SettleTemplate> templates = new ArrayList<>(this.templateDao.findAllById(templateIds));
        // Null sort values go last, so sorts 3, null, 1 come out as 1, 3, null.
        templates.sort(Comparator.comparing(SettleTemplate::getSort, Comparator.nullsLast(Comparator.naturalOrder())));
        return templates;
    }
}
