/*
 * Builds EasyExcel listeners that read rows in batches, validate each batch and pass it to a
 * consumer supplied by the caller. Each row that is a DataRow and not blank is stamped with its
 * row index and buffered. The buffer is validated, handed to the consumer and cleared when it
 * reaches the batch size, at the end of the read, and on an exception. Header rows are stored in
 * the Context by sheet name.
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
import java.util.function.Consumer;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SimpleDataReadListener {

    public static final int BATCH_SIZE = 3000;

    private SimpleDataReadListener() {
    }

    public static <T> AnalysisEventListener<T> listener(Context context, final Consumer<List<T>> consumer) {
        return new AnalysisEventListener<T>() {
            private final List<T> list = new ArrayList<>();
            // Batch size comes from the file DTO when one is present, and from BATCH_SIZE
            // otherwise. With 3000 and 7000 rows, the consumer gets 3000, then 3000, then the last
            // 1000 at the end.
            private final int batchSize = context.getFileDTO() != null ? context.getFileDTO().getBatchSize() : BATCH_SIZE;

            @Override
            public void invoke(final T data, final AnalysisContext analysisContext) {
                //过滤空行
                if (data instanceof DataRow && !isEmptyRow(analysisContext)) {
                    Integer rowIndex = analysisContext.readRowHolder().getRowIndex();
                    ((DataRow) data).setRowIndex(rowIndex);
                    list.add(data);
                    if (list.size() >= batchSize) {
                        process(list);
                    }

                }
            }

            @Override
            public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext analysisContext) {
                context.setHeadMap(analysisContext.readSheetHolder().getSheetName(), headMap);
                super.invokeHead(headMap, analysisContext);
            }

            @Override
            public void onException(final Exception exception, final AnalysisContext context) throws Exception {
                // Flushes the rows buffered before the failure so they still reach the consumer,
                // then lets the superclass handle the exception.
                if (list.size() > 0) {
                    process(list);
                }
                super.onException(exception, context);
            }

            @Override
            public void doAfterAllAnalysed(final AnalysisContext context) {
                if (list.size() > 0) {
                    process(list);
                }
            }

            // A row counts as empty only when every cell's String.valueOf form is empty; a row
            // with no cells also counts as empty.
            private boolean isEmptyRow(final AnalysisContext analysisContext) {
                Map<Integer, Cell> celMap = analysisContext.readRowHolder().getCellMap();

                Set<Map.Entry<Integer, Cell>> entrySet = celMap.entrySet();

                for (Map.Entry<Integer, Cell> entry : entrySet) {
                    if (!StringUtils.isEmpty(String.valueOf(entry.getValue()))) {
                        return false;
                    }
                }
                return true;
            }

            @SneakyThrows
            private void process(final List<T> dataList) {
                final List<T> dataToProcess = new ArrayList<>(dataList);
                CompletableFuture<Void> future = BatchUtils.doBatchAsync(dataToProcess, this::batchValidate);
                future.get();
                consumer.accept(dataToProcess);
                list.clear();
            }

            private void batchValidate(final List<T> dataList) {
                dataList.forEach(ExcelValidator::validate);
            }
        };
    }

}
