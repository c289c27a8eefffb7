/*
 * Sends user notices at the start and end of an Excel import. The notice key and parameter array
 * are chosen from the ExcelBook's exception and from the params the import process stores on it.
 * before() sends a start or exception notice, and after() picks among exception, success,
 * partial-success and failed notices. Each message is addressed by the book's user and tenant and
 * delivered through NoticeService from the Spring context, and delivery errors are logged rather
 * than thrown.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.exception.ExcelAnalysisException;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelConfig;
import com.calnelor.business.excel.ExcelHandler;
import com.calnelor.business.notice.dto.NoticeMessage;
import com.calnelor.business.notice.service.NoticeService;
import com.calnelor.utils.StrUtils;

import io.geewit.web.utils.SpringContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel Read Message Handler
 *
 */
public class MessageExcelReaderHandler implements ExcelHandler {

    private static final Logger log = LoggerFactory.getLogger(MessageExcelReaderHandler.class);

    @Override
    public void before(ExcelBook excelBook) {
        log.info("{}发送消息通知", excelBook.getName());

        String noticeKey = "IMP_START";
        Object[] params = new Object[]{excelBook.getName()};

        // An exception already on the book replaces the start notice with an exception notice that
        // carries its message.
        if(null != excelBook.getException()){
            log.error(excelBook.getException().getMessage(), excelBook.getException().getCause());

            noticeKey = "IMP_EXCEPTION";
            params = new Object[]{excelBook.getName(), excelBook.getException().getMessage()};
        }

        sendNoticeMessage(excelBook, noticeKey, params);
    }



    @Override
    public void after(ExcelBook excelBook) {
        log.info("{}发送消息通知", excelBook.getName());
        String noticeKey = "IMP_SUCCESS";
        Object[] params;

        // Counts arrive as strings, and "0" is used when the key was never set.
        Object successSize = dataSize(excelBook, "SUCCESS_SIZE");
        Object failSize = dataSize(excelBook, "FAIL_SIZE");

        Object totalSize = dataSize(excelBook, "TOTAL_SIZE");

        String downloadUrl = ExcelConfig.getDownloadUrl();
        log.info("发送消息通知-after,downloadUrl:{}", downloadUrl);

        // The download link is the configured base URL with the target file id appended; the id is
        // also passed on its own as the last parameter.
        params = new Object[]{excelBook.getName(),
                              totalSize,
                              successSize,
                              downloadUrl+excelBook.getTargetFileId(),
                              String.valueOf(excelBook.getTargetFileId())
        };
        // Missing or unparsable state gives -1, which keeps the IMP_SUCCESS key and the parameters
        // above.
        Integer resultState = getResultState(excelBook, "RESULT_STATE");
        Exception e = excelBook.getException();
        if(null != e){
            String message = e.getMessage();
            log.error(message, e.getCause());

            noticeKey = "IMP_EXCEPTION";
            // For ExcelAnalysisException the result of StrUtils.matcherZh is used, or the raw
            // message when that is null, wrapped in a fixed prefix.
            if(e instanceof ExcelAnalysisException){

                String errorMessage = StrUtils.matcherZh(e.getMessage(), " ");
                errorMessage = StringUtils.defaultString(errorMessage, e.getMessage());
                String messageZh = "Excel解析 数据转换失败为:\"" + errorMessage + "\"";
                params = new Object[]{excelBook.getName(), messageZh};

            }else{

                // For other exceptions the matcherZh result replaces the message only when it is
                // not blank, and a blank message falls back to a fixed text.
                if(StringUtils.isNotEmpty(message)) {
                    String errorMessage = StrUtils.matcherZh(message, " ");
                    if(StringUtils.isNotBlank(errorMessage)) {
                        message = errorMessage;
                    }
                }

                //default exception
                if(StringUtils.isBlank(message)) {
                    message = "系统发生错误，请稍后重试或联系运营员工";
                }

                params = new Object[]{excelBook.getName(), message};
            }
        }else {
            // Parameter positions differ by key: the partial notice adds the fail count after the
            // success count, and the state-3 notice passes the fail count in place of the success
            // count.
            if (2 == resultState){
                noticeKey = "IMP_PART_SUCCESS";
                params = new Object[]{excelBook.getName(),
                        totalSize,
                        successSize,
                        failSize,
                        downloadUrl+excelBook.getTargetFileId(),
                        String.valueOf(excelBook.getTargetFileId())
                };
            }else {
                if (3 == resultState){
                    noticeKey = "IMP_FAILED=";
                    params = new Object[]{excelBook.getName(),
                            totalSize,
                            failSize,
                            downloadUrl+excelBook.getTargetFileId(),
                            String.valueOf(excelBook.getTargetFileId())
                    };
                }
            }
        }
        sendNoticeMessage(excelBook, noticeKey, params);
    }

    /**
     * build and send a notice message
     *
     * @param excelBook excel book
     * @param noticeKey key
     * @param params params
     */
    protected void sendNoticeMessage(ExcelBook excelBook, String noticeKey, Object[] params){
        // Any failure while building or sending is logged and swallowed, so a notice error does
        // not stop the caller.
        try
        {
            NoticeMessage noticeMessage = NoticeMessage.builder()
                    .userId(excelBook.getUserId())
                    .tenantId(excelBook.getTenantId())
                    .key(noticeKey)
                    .params(params)
                    .build();
            sendNotice(noticeMessage);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    public Integer getResultState(ExcelBook excelBook, String key){
        Integer state = -1;
        try {
            // A missing key throws inside the try and yields -1; toString before parsing accepts
            // either an Integer or a numeric string.
            state = Integer.parseInt(excelBook.getParams().get(key).toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return state;
    }

    private String dataSize(ExcelBook excelBook, String key){
        if(excelBook.getParams().containsKey(key)){
            return String.valueOf(excelBook.getParams().get(key));
        }
        return String.valueOf(0);
    }

    /**
     * send notice message
     *
     * @param noticeMessage notice message
     */
    protected void sendNotice(NoticeMessage noticeMessage) {
        // The NoticeService bean is looked up from the application context on every call.
        NoticeService noticeService = SpringContextUtil.getBean(NoticeService.class);
        noticeService.sendExcelProcessNotice(noticeMessage.getExcelProcessNotice());

    }

}
