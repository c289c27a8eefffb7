/*
 * Reads the Excel download and export settings from Spring properties, builds the download URL
 * once after injection, and serves every value through static getters that read a single shared
 * instance. The static getters only work after init has stored that instance, and they throw
 * NullPointerException if called before then.
 */
package com.calnelor.business.excel;

import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "excel.file.download")
public class ExcelConfig implements ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(ExcelConfig.class);
    /**
     * Set in init and read by every static getter.
     */
    private static ExcelConfig excelConfig;
    @Value("${excel.file.download.url:}")
    private String url;
    @Value("${xforce.tenant.service.url.prefix:/api}")
    private String pathPrefix;
    @Value("${xforce.tenant.service.api.version:}")
    private String apiVersion;
    @Value("${excel.notice.appId:1}")
    private Long appId;
    private String httpUrl;
    @Value("${excel.export.limit.max.size:5000}")
    private Integer limitMaxSize;
    @Value("${excel.max.rerun.read.time:3}")
    private Integer maxRerunReadTime;

    private int expiredDay = 3 ;

    public static Integer getMaxRerunReadTime() {
        return excelConfig.maxRerunReadTime;
    }

    public static Integer getLimitMaxSize() {
        return excelConfig.limitMaxSize;
    }

    public static String getDownloadUrl() {
        return excelConfig.httpUrl;
    }


    public static int getExpiredDay() {
        return excelConfig.expiredDay;
    }
    public static Long getAppId() {
        return excelConfig.appId;
    }

    private ApplicationContext applicationContext;

    @PostConstruct
    public void init() {
        excelConfig = this;
        try {
            // A null or whitespace-only version is turned into an empty string, so it is
            // substituted as nothing.
            if(StringUtils.isBlank(apiVersion)) {
                apiVersion = "";
            }
            // MessageFormat puts pathPrefix into {0} and apiVersion into {1}. For example, the
            // pattern "{0}/{1}/file" with "/api" and "v1" gives "/api/v1/file".
            excelConfig.httpUrl = MessageFormat.format(url, pathPrefix, apiVersion);
            // The whole URL is lowercased, including the prefix and version.
            excelConfig.httpUrl = StringUtils.lowerCase(excelConfig.httpUrl);
            logger.info("excelConfig.httpUrl:{}", httpUrl);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A malformed pattern, such as unbalanced braces, stops the bean from being created.
            // Startup then fails instead of leaving httpUrl unset.
            throw new IllegalStateException("Invalid excel.file.download.url pattern: " + url, e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
