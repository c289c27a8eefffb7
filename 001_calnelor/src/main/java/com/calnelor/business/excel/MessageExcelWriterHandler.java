/*
 * Turns the state of an ExcelBook into a user notification sent through NoticeService, addressed
 * by the book's user id and tenant id. before reports only an error already stored while the
 * writer was starting. after reports either success, with row count and download link, or whatever
 * exception is present by then. Notices are keyed "EXP_SUCCESS" or "EXP_EXCEPTION" with positional
 * params, and a failure to send is logged and swallowed. When registered after the file handler,
 * after sees the file id and any upload error that handler set.
 */
package com.calnelor.business.excel;

import com.calnelor.business.notice.dto.NoticeMessage;
import com.calnelor.business.notice.service.NoticeService;
import com.calnelor.utils.StrUtils;

import io.geewit.web.utils.SpringContextUtil;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息推送
 */
@Slf4j
public class MessageExcelWriterHandler implements ExcelHandler {


    /**
     * Sends a notice only when the book already holds an exception. A non-empty message is passed
     * through StrUtils.matcherZh with a space argument; if the result is blank, or the message was
     * null or empty, a fixed fallback text is used.
     */
    @Override
    public void before(ExcelBook excelBook) {
        log.info("发送消息通知-Before");
        if (excelBook.getException() != null) {
            log.error(excelBook.getException().getMessage(), excelBook.getException().getCause());
            String noticeKey = "EXP_EXCEPTION";
            String message = excelBook.getException().getMessage();
            if (StringUtils.isNotEmpty(message)) {
                message = StrUtils.matcherZh(message, " ");
            }
            if (StringUtils.isBlank(message)) {
                message = "系统发生错误，请稍后重试或联系运营员工";
            }
            Object[] params = new Object[]{excelBook.getName(), message};
            sendNoticeMessage(excelBook, noticeKey, params);
        }
    }


    /**
     * Success params are built first and replaced wholesale when an exception is present, so the
     * failure notice carries just the name and the raw exception message, without the matcherZh
     * step used in before. The link is the configured download URL with the file id appended as
     * text.
     */
    @Override
    public void after(ExcelBook excelBook) {

        String noticeKey = "EXP_SUCCESS";
        Object successSize = successSize(excelBook);
        String downloadUrl = ExcelConfig.getDownloadUrl();
        log.info("发送消息通知-after,downloadUrl:{}", downloadUrl);
        Object[] params = new Object[]{excelBook.getName(), successSize, downloadUrl + excelBook.getTargetFileId(), String.valueOf(excelBook.getTargetFileId())};
        if (excelBook.getException() != null) {
            noticeKey = "EXP_EXCEPTION";
            params = new Object[]{excelBook.getName(), excelBook.getException().getMessage()};
        }
        sendNoticeMessage(excelBook, noticeKey, params);

    }

    /**
     * Exceptions from building or sending the message are caught and logged, so one failed notice
     * does not end the handler chain.
     */
    protected void sendNoticeMessage(ExcelBook excelBook, String noticeKey, Object[] params) {
        try {
            NoticeMessage noticeMessage = NoticeMessage.builder()
                    .userId(excelBook.getUserId())
                    .tenantId(excelBook.getTenantId())
                    .key(noticeKey)
                    .params(params)
                    .build();
            sendNotice(noticeMessage);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Reads the count that callers store with SimpleExcelWriter.param("SUCCESS_SIZE", ...): a
     * stored 120 yields "120", a missing key yields "0", and a key present with a null value
     * yields "null".
     */
    private String successSize(ExcelBook excelBook) {
        if (excelBook.getParams().containsKey("SUCCESS_SIZE")) {
            return String.valueOf(excelBook.getParams().get("SUCCESS_SIZE"));
        }
        return String.valueOf(0);
    }

    /**
     * Looks the service up from the Spring context on every call; being protected, it can be
     * overridden to send the notice another way.
     */
    protected void sendNotice(NoticeMessage noticeMessage) {
        NoticeService noticeService = SpringContextUtil.getBean(NoticeService.class);
        noticeService.sendExcelProcessNotice(noticeMessage.getExcelProcessNotice());
    }

}
