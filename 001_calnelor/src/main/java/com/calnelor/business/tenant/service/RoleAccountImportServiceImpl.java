/*
 * Imports Excel rows that bind or unbind roles for accounts within the tenant of the uploaded
 * file. importExcel reads each sheet with a header-row offset looked up by sheet name. The read
 * listener passes each batch of parsed rows to saveData, which splits the batch into async
 * sub-batches and waits for all of them. Each row ends as a success or failure in the sheet's
 * MessageRow, which is then registered on the shared Context.
 */
package com.calnelor.business.tenant.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.dto.RoleAccountImportDto;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.utils.BatchUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RoleAccountImportServiceImpl implements ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(RoleAccountImportServiceImpl.class);

    public static final String ACTION_BIND = "绑定";
    public static final String ACTION_UNBIND ="解绑";
    public static final List<String> ACTION_LISTS = Arrays.asList(ACTION_BIND, ACTION_UNBIND);

    /**
     * Maps a sheet name to its header row number. Only the role-account sheet is listed, and other
     * sheet names fall back to 2 in importExcel.
     */
    private static final HashMap<String, Integer> HEADER_ROW_NUMBER = new HashMap<>(1);

    private final UserService userService;

    static {
        HEADER_ROW_NUMBER.put("批量角色授权账号", 2);
    }

    public RoleAccountImportServiceImpl(UserService userService) {
        this.userService = userService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ROLE_BIND_ACCOUNT_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // One MessageRow per sheet is shared by every batch the listener delivers for that
            // sheet, so results from all batches collect in the same object.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());

            Integer headerRow = getSheetHeaderNumber().get(sheet.getSheetName());
            if (headerRow == null) {
                headerRow = 2;
            }
            AnalysisEventListener<RoleAccountImportDto> excelDataListener = SimpleDataReadListener.listener(context, (rows) -> saveData(messageRows, context, rows));
            context.getSimpleExcelReader().read(RoleAccountImportDto.class, excelDataListener, headerRow);
        }
        return context;
    }

    public void saveData(MessageRow messageRows, Context context, List<RoleAccountImportDto> list) {
        log.info("list:{}", JSON.toJSONString(list));
        try {
            // get() blocks until every sub-batch finishes, so results are complete before the
            // MessageRow is registered. An interrupt or a failure inside a sub-batch is rethrown
            // as IllegalArgumentException with the original message.
            BatchUtils.doBatchAsync(list, (sublist) -> batchAsyncSaveData(messageRows, context, sublist)).get();
        } catch (InterruptedException | ExecutionException exception) {
            log.error("error async batch save data {} ", exception.getMessage());
            throw new IllegalArgumentException(exception.getMessage());
        }
        // Runs after every batch with the same object, so the registration under the sheet name
        // always points at the accumulated results.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    private void batchAsyncSaveData(MessageRow messageRows, Context context, List<RoleAccountImportDto> list) {
        // The sub-batch work installs the import's authorized user in UserInfoHolder while
        // binding, and the finally block clears it so the holder does not keep that user once the
        // sub-batch ends.
        if (context.getAuthorizedUser() != null) {
            UserInfoHolder.put(context.getAuthorizedUser());
        }
        try {
            for (RoleAccountImportDto e : list) {
                log.info("e:{}", JSON.toJSONString(e));
                // Rows that failed validation during parsing are reported with their validation
                // message and are never passed to the binding call.
                if (!e.getValidatedStatus()) {
                    messageRows.fail(e.getRowIndex(), e.getValidatedMessage());
                    continue;
                }

                // 个人角色绑定
                String msg = userService.bindRoleAccountRel(e, context.getFileDTO().getTenantId());
                // A non-blank message from bindRoleAccountRel means the row failed, and that
                // message is recorded. A blank or null message counts as success.
                if (StringUtils.isNoneBlank(msg)) {
                    messageRows.fail(e.getRowIndex(), msg);
                    continue;
                }
                messageRows.success(e.getRowIndex());
            }
        } finally {
            if (context.getAuthorizedUser() != null) {
                UserInfoHolder.clearContext();
            }

        }
    }

    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return HEADER_ROW_NUMBER;
    }
}
