/*
 * Carries one notice's data, set through the Lombok builder and read through getters, with Bean
 * Validation limits: title required and 1 to 128 characters, content at most 2500, url at most
 * 2048, tags unconstrained.
 */
package com.calnelor.business.notice.entity;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Only getters are generated, so values come from the builder, e.g.
 * ExcelProcessNotice.builder().title(...).build().
 */
@Getter
@ToString
@Builder
public class ExcelProcessNotice {
    /**
     * 租户Id
     */
    @NotNull(message = "tenantId不能为空")
    long tenantId;
    /**
     * 操作人Id
     */
    @NotNull(message = "用戶UID")
    private Long senderId;
    /**
     * 消息主题
     */
    @NotBlank(message = "标题必须非空")
    @Size(min = 1, max = 128, message = "标题字符超过限制")
    private String title;
    /**
     * 消息内容
     */
    @Size(max = 2500, message = "内容字符超过限制")
    private String content;
    /**
     * 消息标签
     */
    private List<String> tags;
    /**
     * 消息url
     */
    @Size(max = 2048)
    private String url;

}
