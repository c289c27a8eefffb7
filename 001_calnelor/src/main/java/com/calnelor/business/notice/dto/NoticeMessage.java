package com.calnelor.business.notice.dto;

import com.calnelor.business.notice.entity.ExcelProcessNotice;

import java.text.MessageFormat;
import java.util.Collections;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A notice to a user, named by its template key (ExcelNoticeConfig) with the template's params.
 */
@Getter
@Builder
@ToString
public class NoticeMessage {
    /**
     * 接收用户ID
     */
    private Long userId;
    /**
     * 租户ID
     */
    private Long tenantId;
    /**
     * 模板key
     */
    private String key;
    /**
     * 模板参数
     */
    private Object[] params;

    /**
     * The Excel process notice of this message: title and content formatted from the template of
     * the key. An unknown key throws IllegalArgumentException.
     */
    public ExcelProcessNotice getExcelProcessNotice() {
        NoticeTemplate template = ExcelNoticeConfig.getTemplate(key);
        Object[] args = params == null ? new Object[0] : params;
        return ExcelProcessNotice.builder()
                .tenantId(tenantId == null ? 0L : tenantId)
                .senderId(userId)
                .title(MessageFormat.format(template.getTitle(), args))
                .content(MessageFormat.format(template.getContent(), args))
                .tags(Collections.singletonList(key))
                .build();
    }
}
