/*
 * Stores and reads Excel file-store records through ExcelFileStoreDao: lookup by id, a filtered
 * and paged query, and an update that is flushed at once. The nested QueryHelper turns an
 * ExcelFileDTO into a JPA Specification. Tenant and user are always filters, and business type,
 * file type, status and result state are added only when the DTO carries them.
 */
package com.calnelor.business.file.service;

import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.entity.ExcelFileStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExcelFileStoreService {

    @Resource
    private ExcelFileStoreDao excelFileStoreDao;

    /**
     * Yields an empty Optional when no row has this id, so callers must handle absence instead of
     * catching an exception.
     */
    public Optional<ExcelFileStore> findById(Long id) {
        return excelFileStoreDao.findById(id);
    }

    /**
     * All conditions from the DTO are joined with AND, while page number, size and sort come only
     * from pageable.
     */
    public Page<ExcelFileStore> page(ExcelFileDTO excelFileDTO, Pageable pageable) {
        return excelFileStoreDao.findAll(QueryHelper.querySpecification(excelFileDTO), pageable);
    }

    @Transactional(rollbackFor = Exception.class)
    public void update(ExcelFileStore excelFileStore) {
        // saveAndFlush pushes the write to the database inside this transaction, so a constraint
        // failure is thrown here and rolls the transaction back.
        excelFileStoreDao.saveAndFlush(excelFileStore);
    }

    public static final class QueryHelper {
        private QueryHelper() {
        }

        public static Specification<ExcelFileStore> querySpecification(ExcelFileDTO excelFileDTO) {
            // The intersection cast makes the lambda Serializable as well as a Specification.
            return (Specification<ExcelFileStore> & Serializable) (root, criteriaQuery, criteriaBuilder) -> {
                List<Predicate> predicateList = new ArrayList<>();
                // Tenant and user are compared on every call, so predicateList is never empty and
                // the where clause below is always set. Example: tenant 5, user 9, status 1 and a
                // blank business type give three equality predicates.
                predicateList.add(criteriaBuilder.equal(root.get("tenantId"), excelFileDTO.getTenantId()));
                predicateList.add(criteriaBuilder.equal(root.get("userId"), excelFileDTO.getUserId()));
                if (StringUtils.isNotBlank(excelFileDTO.getBusinessType())) {
                    predicateList.add(criteriaBuilder.equal(root.get("businessType"), excelFileDTO.getBusinessType()));
                }
                if (excelFileDTO.getExcelFileType() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("excelFileType"), excelFileDTO.getExcelFileType()));
                }
                if (excelFileDTO.getStatus() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("status"), excelFileDTO.getStatus()));
                }
                if (excelFileDTO.getResultState() != null) {
                    predicateList.add(criteriaBuilder.equal(root.get("resultState"), excelFileDTO.getResultState()));
                }
                if (!predicateList.isEmpty()) {
                    criteriaQuery.where(predicateList.stream().toArray(Predicate[]::new));
                }
                // Returns the conjunction that where just installed, so that Spring Data can merge
                // it into the query it builds.
                return criteriaQuery.getRestriction();
            };
        }
    }
}
