package com.calnelor.utils;

import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.commons.collections4.ListUtils;

/**
 * Splits a list over the import/export pool.
 */
public final class BatchUtils {

    private BatchUtils() {
    }

    /**
     * Runs {@code operation} on parts of {@code data}, one part per core thread of the pool; the
     * future completes when all parts are done, exceptionally if one failed. Each part runs as the
     * caller's current user (row validators read its tenant); the pool thread keeps no user.
     */
    public static <T> CompletableFuture<Void> doBatchAsync(List<T> data, Consumer<List<T>> operation) {
        if (data == null || data.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        int partitionSize = data.size() > ImportExportThreadPool.CORE_POOL_SIZE
                ? (data.size() + ImportExportThreadPool.CORE_POOL_SIZE - 1) / ImportExportThreadPool.CORE_POOL_SIZE : 1;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        IAuthorizedUser user = UserInfoHolder.get();
        for (List<T> part : ListUtils.partition(data, partitionSize)) {
            futures.add(CompletableFuture.runAsync(() -> {
                UserInfoHolder.put(user);
                try {
                    operation.accept(part);
                } finally {
                    UserInfoHolder.clearContext();
                }
            }, ImportExportThreadPool.get()));
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }
}
