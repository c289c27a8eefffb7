/*
 * Builds EasyExcel row listeners that buffer typed rows, stamp each one with its sheet row index,
 * and flush them in batches. Each flush validates a copy of the batch through BatchUtils, waits
 * for validation to finish, then hands the copy to the caller's consumer and clears the buffer. A
 * flush happens when the buffer reaches the batch size, when parsing ends, and when parsing
 * throws, so rows already read still reach the consumer. Header maps are stored on the shared
 * Context under each sheet's name.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.Cell;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.calnelor.business.excel.DataRow;
import com.calnelor.business.excel.ExcelValidator;
import com.calnelor.utils.BatchUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDataReadListener {

    private static final Logger log = LoggerFactory.getLogger(SimpleDataReadListener.class);

    /**
     * Default batch size, used only when the context has no file DTO.
     */
    public static final int BATCH_SIZE = 3000;

    /**
     * 解析数据
     *
     * @param context  上下文
     * @param consumer 异步消费
     */
    public static <T extends DataRow> AnalysisEventListener<T> listener(Context context, Consumer<List<T>> consumer) {
        return new AnalysisEventListener<T>() {
            private final List<T> list = new ArrayList<>();
            // Read once when the listener is created, so later changes to the file DTO do not
            // affect it.
            private final int batchSize = context.getFileDTO() != null ? context.getFileDTO().getBatchSize() : BATCH_SIZE;

            @Override
            public void invoke(T data, AnalysisContext analysisContext) {
                // A row whose cells all print as empty strings is dropped without being indexed or
                // buffered.
                if (data == null || isEmptyRow(analysisContext)) {
                    return;
                }
                final Integer rowIndex = analysisContext.readRowHolder().getRowIndex();
                data.setRowIndex(rowIndex);
                list.add(data);
                // With a batch size of 3000, the 3000th buffered row triggers a flush, and the
                // buffer then starts empty again.
                if (list.size() >= batchSize) {
                    process(list);
                }
            }

            @Override
            public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext analysisContext) {
                context.setHeadMap(analysisContext.readSheetHolder().getSheetName(), headMap);
                super.invokeHead(headMap, analysisContext);
            }

            @Override
            public void onException(Exception exception, AnalysisContext context) throws Exception {
                // Buffered rows are flushed before the default exception handling, so a failure
                // partway through a sheet still delivers the rows read so far.
                if (list.size() > 0) {
                    process(list);
                }
                super.onException(exception, context);
            }

            public void doAfterAllAnalysed(AnalysisContext context) {
                if (list.size() > 0) {
                    process(list);
                }
            }

            private boolean isEmptyRow(AnalysisContext analysisContext) {
                // An empty cell map falls through the loop to true, so that row counts as empty.
                Map<Integer, Cell> celMap = analysisContext.readRowHolder().getCellMap();
                Set<Map.Entry<Integer, Cell>> entrySet = celMap.entrySet();
                for (Map.Entry<Integer, Cell> entry : entrySet) {
                    if (!StringUtils.isEmpty(String.valueOf(entry.getValue()))) {
                        return false;
                    }
                }
                return true;
            }

            @SneakyThrows(value = {InterruptedException.class, ExecutionException.class})
            private void process(List<T> dataList) {
                // The consumer gets its own list, so clearing the buffer below does not empty it.
                List<T> data = new ArrayList<>(dataList);
                CompletableFuture<Void> future = BatchUtils.doBatchAsync(data, this::batchValidate);
                // Blocks until every row is validated. The checked exceptions from get are
                // rethrown undeclared through SneakyThrows.
                future.get();
                consumer.accept(data);
                list.clear();
            }

            private void batchValidate(List<T> list) {
                list.forEach(ExcelValidator::validate);
            }
        };
    }

    private SimpleDataReadListener() {
    }
}
