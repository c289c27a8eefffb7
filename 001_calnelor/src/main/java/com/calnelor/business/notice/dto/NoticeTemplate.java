package com.calnelor.business.notice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The title and content patterns of a notice; {n} placeholders take the notice's params.
 */
@Getter
@ToString
@AllArgsConstructor
public class NoticeTemplate {
    private final String title;
    private final String content;
}
