/*
 * Holds one row of a service-API import sheet that links an API's name, paths, URL, route and HTTP
 * method to a resource code. EasyExcel matches each field to a column by its header text, and Bean
 * Validation annotations set the lengths and allowed values. Every setter trims with
 * StringUtils.trim and keeps null as null. Lombok adds only getters, so these setters are the only
 * writers.
 */
package com.calnelor.business.resource.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.Digits;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * The type Service api excel dto.
 *
 */
@Getter
@ToString
public class ServiceApiExcelDTO extends DataRow {
    /**
     * The action column takes the two values named in the message, 新建并绑定 or 解绑, not the 新建/修改 pair
     * used by the resource and resource-set rows.
     */
    @NotBlank(message = "操作 不能为空")
    @StringInclude(range = {"新建并绑定", "解绑"}, message = "操作 应该为:{\"新建并绑定\",\"解绑\"}")
    @ExcelProperty("操作")
    private String action;


    @ExcelProperty("API名称")
    @NotEmpty(message = "API名称不能为空")
    @Size(min = 1, max = 100, message = "API名称长度介于1~100个字符之间")
    private String serviceApiName;
    
    @ExcelProperty("服务ApiPath")
    @NotEmpty(message = "服务ApiPath不能为空")
    @Size(min = 1, max = 255, message = "服务ApiPath长度介于1~255个字符之间")
    private String serviceApiPath;

    @ExcelProperty("路由Path")
    @NotEmpty(message = "路由Path不能为空")
    @Size(min = 1, max = 255, message = "路由Path长度介于1~255个字符之间")
    private String path;
        
    @ExcelProperty("服务URL")
    @NotEmpty(message = "服务URL不能为空")
    @Size(min = 1, max = 255, message = "服务URL长度介于1~255个字符之间")
    private String serviceApiUrl;

    @ExcelProperty("应用ID")
    @NotEmpty(message = "应用ID不能等于空")
    @Digits(integer = 12, fraction = 0, message = "必须是数据类型")
    private String appId;

    /**
     * routeId is the only column without a constraint, so an absent cell leaves it null and fails
     * no check by itself.
     */
    @ExcelProperty("路由ID")
    private String routeId;

    /**
     * setRequestMethod trims before any validation, so a cell such as " GET " is checked as "GET"
     * against the listed methods.
     */
    @ExcelProperty("请求方式")
    @NotNull(message = "应用ID不能为空")
    @StringInclude(range = {
            "GET",
            "HEAD",
            "POST",
            "PUT",
            "PATCH",
            "DELETE",
            "OPTIONS",
            "TRACE"
    }, message = "请求方式 应该为:{\"GET\", \"HEAD\", \"POST\", \"PUT\", \"PATCH\", \"DELETE\", \"OPTIONS\", \"TRACE\"}")
    private String requestMethod;

    /**
     * Each API row names one resource code, held to the same 1 to 120 character limits as
     * resourceCode in the resource sheet.
     */
    @ExcelProperty("关联资源码")
    @NotEmpty(message = "资源码Code不能为空")
    @Size(min = 1, max = 120, message = "资源码Code长度介于1~120个字符之间")
    private String resourceCode;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setServiceApiName(String serviceApiName) {
        this.serviceApiName = StringUtils.trim(serviceApiName);
    }

    public void setServiceApiPath(String serviceApiPath) {
        this.serviceApiPath = StringUtils.trim(serviceApiPath);
    }

    public void setPath(String path) {
        this.path = StringUtils.trim(path);
    }

    public void setServiceApiUrl(String serviceApiUrl) {
        this.serviceApiUrl = StringUtils.trim(serviceApiUrl);
    }

    public void setAppId(String appId) {
        this.appId = StringUtils.trim(appId);
    }

    public void setRouteId(String routeId) {
        this.routeId = StringUtils.trim(routeId);
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = StringUtils.trim(requestMethod);
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = StringUtils.trim(resourceCode);
    }
}
