package com.calnelor.dao;

import com.calnelor.entity.ExcelFileStore;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public interface ExcelFileStoreDao extends EntityGraphJpaRepository<ExcelFileStore, Long> {

    /**
     * Name of the file stored under the given file id (the id in the file storage): a result file or an uploaded source file;
     * a file that no record names (an import's message file, kept by FileService) is "re.xlsx", as its download asks the storage.
     */
    default String findTargetFileNameById(Long fileId) {
        return Optional.ofNullable(this.findRecordedFileNameById(fileId)).orElse("re.xlsx");
    }

    @Query("select max(case when e.targetFileId = :fileId then e.targetFileName else e.sourceFileName end) from ExcelFileStore e"
            + " where e.targetFileId = :fileId or e.sourceFileId = :fileId")
    String findRecordedFileNameById(@Param("fileId") Long fileId);
}
