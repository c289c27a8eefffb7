/*
 * Fills the user export workbook from a query read out of the context under P_QUERY. It first
 * gathers user-id filters from three query fields. With no ids, users are read in pages of 1000,
 * newest first, and each page goes to UserService.fillExcel with all requested sheets. Otherwise
 * the matching users are listed in one call and filled the same way.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.UserModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.entity.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class UserExcelExportServiceImpl implements ExcelWriteService {

    private static final Logger log = LoggerFactory.getLogger(UserExcelExportServiceImpl.class);

    private final UserService userService;

    public UserExcelExportServiceImpl(UserService userService) {
        this.userService = userService;
    }

    /**
     * 获取业务上的类型
     *
     * @return 业务类型
     */
    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.USER_IMPORT;
    }

    /**
     * 数据填充
     *
     * @param context 上下文
     */
    @Override
    public void write(Context context) {
        UserModel.Request.Query query = context.getParam("P_QUERY", UserModel.Request.Query.class);
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        int maxPageSize = context.getMaxPageSize();
        log.info("maxPageSize:{}", maxPageSize);
        // Union of the single id, the comma-separated ids and the id set; the HashSet drops ids
        // given more than once, and a single id of 0 or below is ignored.
        Set<Long> filterUserIds = new HashSet<>();
        if (query.getUserId() != null && query.getUserId() > 0) {
            filterUserIds.add(query.getUserId());
        }
        if (StringUtils.isNotBlank(query.getUserIds())) {
            // 逗号分隔的用户id
            Arrays.stream(StringUtils.split(query.getUserIds(), ",")).forEach(id -> {
                try {
                    Long userId = Long.parseLong(id);
                    filterUserIds.add(userId);
                } catch (NumberFormatException e) {
                    String message = e.getMessage() + ", id: " + id;
                    log.warn(message);
                }
            });
        }
        if (CollectionUtils.isNotEmpty(query.getUserIdSet())) {
            filterUserIds.addAll(query.getUserIdSet());
        }
        // Double negation: this branch runs only when no id filter was collected.
        if (!CollectionUtils.isNotEmpty(filterUserIds)) {
            // 分页查询, 按创建时间倒序
            Pageable pageable = PageRequest.of(0, 1000, Sort.by(Sort.Direction.DESC, "createTime"));

            Page<User> page;
            do {
                // 查询
                page = userService.page(query, pageable);
                // The next pageable is taken before filling; the loop ends when no page follows or
                // the page just filled has number maxPageSize or more.
                pageable = page.nextPageable();
                // 填充
                userService.fillExcel(page.getContent(), simpleExcelWriter, query.getSheets());
            } while (page.hasNext() && page.getNumber() < maxPageSize);
            log.info("user page export, total page:{}", page.getNumber());
            return;
        }

        // The collected ids replace whatever userIdSet held, so the list query sees the whole
        // union; this path fetches every match at once with no page limit.
        query.setUserIdSet(filterUserIds);
        Sort querySort = Sort.by(Sort.Direction.DESC, "createTime");
        List<User> userList = userService.list(query, querySort);
        userService.fillExcel(userList, simpleExcelWriter, query.getSheets());
    }
}
