/*
 * Declares the operations on greyscale configs: reading them by numeric type, refreshing either
 * directly or by publishing, and saving, deleting, enabling, disabling and paging the stored
 * configs.
 */
package com.calnelor.business.greyscale.service;

import com.calnelor.api.model.GreyscaleModel;
import com.calnelor.entity.GreyscaleConfig;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface GreyscaleConfigService {
    List<GreyscaleConfig> loadConfigByType(Integer type);

    void refresh();

    void pubRefresh();

    void save(GreyscaleModel.Save save);

    void batchSave(GreyscaleModel.BatchSave batchSave);

    void deleteById(Long id);

    void batchDeleteByIds(List<Long> ids);

    void enableById(Long id);

    void disableById(Long id);

    Page<GreyscaleConfig> page(Pageable pageable);
}
