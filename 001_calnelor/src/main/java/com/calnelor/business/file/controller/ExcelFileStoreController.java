/*
 * Serves the list and rerun endpoints for stored Excel import and export tasks. The page query
 * copies request filters into an ExcelFileDTO, adds tenant and user from the login context, and
 * pages results newest first. Each result gains a labelled business type and an expiry flag. Rerun
 * checks a record's state, resets its counters and saves it, then passes a copy of the record to
 * the export or import service by file type.
 */
package com.calnelor.business.file.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelConfig;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ExcelBusinessTypeRespVo;
import com.calnelor.business.file.controller.vo.ExcelFileStorePageReqVo;
import com.calnelor.business.file.controller.vo.ExcelFileStorePageRespVo;
import com.calnelor.business.file.controller.vo.ExcelFileStoreRerunRespVo;
import com.calnelor.business.file.service.ExcelFileStoreService;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ExcelFileStore.
 *
 */
@RestController
@RequestMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/excelFileStories")
@Api(value = "ExcelFileStore", tags = "ExcelFileStore")
public class ExcelFileStoreController {

    /**
     * Only businessTypeValueOf writes to this log.
     */
    private static final Logger log = LoggerFactory.getLogger(ExcelFileStoreController.class);

    @Resource
    private ExcelFileStoreService excelFileStoreService;
    @Resource
    private ExportFileService exportFileService;
    @Resource
    private ImportFileService importFileService;

    /**
     * 业务类型列表.
     *
     * @return 业务类型列表
     */
    @ApiOperation(value = "业务类型列表", notes = "获取业务列表")
    @GetMapping(name = "业务类型列表", value = "/businessType")
    public ResponseEntity<List<ExcelBusinessTypeRespVo>> getBusinessType() {
        // Builds one entry per ExcelConfigBusinessType constant, in declaration order; the list is
        // never empty unless the enum has no constants.
        List<ExcelBusinessTypeRespVo> respVos = new ArrayList<>();
        for (ExcelConfigBusinessType type : ExcelConfigBusinessType.values()) {
            respVos.add(new ExcelBusinessTypeRespVo(type.getBusinessName(), type.getName()));
        }
        return ResponseEntity.ok(respVos);
    }

    /**
     * 分页列表查询.
     *
     * @param query       查询条件
     * @param pageable 分页信息
     * @return 分页列表
     */
    @ApiOperation(value = "分页列表查询", notes = "根据查询条件分页查询ExcelFile列表")
    @GetMapping(name = "分页列表查询")
    public ResponseEntity<Page<ExcelFileStorePageRespVo>> page(
            @ApiParam("request") ExcelFileStorePageReqVo query,
            @ApiParam("pageable") Pageable pageable) {
        // 默认排序
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        // copyProperties copies only properties whose names and types match, so fields without a
        // counterpart in the request stay unset.
        ExcelFileDTO fileDTO = new ExcelFileDTO();
        BeanUtils.copyProperties(query, fileDTO);
        //默认查询登录用户的租户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // With no user in the context, the tenant and user filters are not set here.
        if (authorizedUser != null) {
            fileDTO.setTenantId(authorizedUser.getTenantId());
            fileDTO.setUserId(authorizedUser.getId());
        }
        Page<ExcelFileStore> excelFileStorePage = this.excelFileStoreService.page(fileDTO, currentPageable);
        // Page.map keeps the page number, size and total, and converts only the content.
        Page<ExcelFileStorePageRespVo> pageRespVos = excelFileStorePage.map(e -> {
            ExcelFileStorePageRespVo reqVo = new ExcelFileStorePageRespVo();
            BeanUtils.copyProperties(e, reqVo);
            // An unknown type name gives an empty Optional, so the label stays as copyProperties
            // left it.
            Optional<BusinessType> excelBusinessType = businessTypeValueOf(e.getBusinessType());
            if (excelBusinessType.isPresent()) {
                // File type 2 gets the export suffix; every other value, not only 1, gets the
                // import suffix.
                if (2 == e.getExcelFileType()) {//2导出  1导入
                    reqVo.setBusinessType(ExcelConfigBusinessType.valueOf(e.getBusinessType()).getBusinessName() + "导出");
                } else {
                    reqVo.setBusinessType(excelBusinessType.get().getBusinessName() + "导入");
                }
            }
            reqVo.setExpired(excelFileExpired(e.getCreateTime()));
            return reqVo;
        });
        return ResponseEntity.ok(pageRespVos);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null. Both are caught and logged as warnings, so a bad stored value never breaks the
     * page.
     */
    private Optional<BusinessType> businessTypeValueOf(final String businessTypeName) {
        Optional<BusinessType> businessType = Optional.empty();
        try {
            businessType = Optional.of(ExcelConfigBusinessType.valueOf(businessTypeName));
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }
        return businessType;
    }

    /**
     * True once createTime plus the configured day count is now or earlier. For example, created
     * on day 10 with 7 days configured gives true from day 17 at the same time of day onward. Joda
     * treats a null Date as the current instant.
     */
    private Boolean excelFileExpired(final Date createTime) {
        DateTime dateTime = new DateTime(createTime);
        dateTime = dateTime.plusDays(ExcelConfig.getExpiredDay());
        return !dateTime.isAfterNow();
    }

    /**
     * 重新执行导入或导出.
     *
     * @param id id
     * @return 执行情况
     */
    @ApiOperation(value = "重新执行", notes = "根据ID重新执行导入导出任务")
    @GetMapping(value = "/rerun/{id}", name = "根据ID重新执行导入或导出任务")
    public ResponseEntity<ExcelFileStoreRerunRespVo> rerun(@PathVariable("id") final Long id) {
        // A missing id returns a failure body instead of throwing.
        Optional<ExcelFileStore> optionalExcelFileStore = this.excelFileStoreService.findById(id);
        if (!optionalExcelFileStore.isPresent()) {
            return ResponseEntity.fail("0", "数据不存在");
        }
        ExcelFileStore excelFileStore = optionalExcelFileStore.get();
        // readTime is compared against the configured limit; any value at or above it blocks the
        // rerun.
        if (excelFileStore.getReadTime() >= ExcelConfig.getMaxRerunReadTime()) {
            return ResponseEntity.fail("0", "已超过重试3次数");
        }
        // Status 2 marks a task that is running, so a second rerun of the same task is refused.
        if (2 == excelFileStore.getStatus()) {
            return ResponseEntity.fail("0", "正在执行中...");
        }
        //修改执行状态，
        excelFileStore.setStatus(2);//重新执行中
        excelFileStore.setSuccessSize(0);
        excelFileStore.setTotalSize(0);
        excelFileStore.setCostTime(0L);
        this.excelFileStoreService.update(excelFileStore);
        //按类型查询
        ExcelFileDTO excelFileDTO = new ExcelFileDTO();
        // The copy is made after the reset, so the service gets status 2 and zeroed counters.
        BeanUtils.copyProperties(excelFileStore, excelFileDTO);
        if (2 == excelFileStore.getExcelFileType()) {
            //导出任务执行
            this.exportFileService.rerun(excelFileDTO);
        } else if (1 == excelFileStore.getExcelFileType()) {
            //导入任务执行
            this.importFileService.rerun(excelFileDTO);
        } else {
            // Reached after the status-2 update has already been saved.
            return ResponseEntity.fail("0", "没有找相关类型 的数据");
        }
        // Success returns an empty response object; the rerun result is tracked through the stored
        // record.
        return ResponseEntity.ok(new ExcelFileStoreRerunRespVo());
    }
}
