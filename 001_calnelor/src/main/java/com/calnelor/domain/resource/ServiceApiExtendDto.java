package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;
import org.springframework.web.bind.annotation.RequestMethod;

import java.io.Serializable;
import java.util.Date;

/**
 * A service API row of the Excel import/export: the API's columns, relResourceIndex the 1-based row
 * of the resource it is bound to, reason why the row was not saved.
 */
@Getter
@Setter
public class ServiceApiExtendDto implements Serializable {

    private Long serviceApiId;

    private Long appId;

    private Long routeId;

    private String serviceApiName;

    private String serviceApiPath;

    private String serviceApiUrl;

    private RequestMethod requestMethod;

    private String serviceApiDesc;

    private Boolean skipAuthentication;

    private Boolean skipAuthorization;

    private Integer status;

    private Date createTime;

    private String createrName;

    private Date updateTime;

    private String updaterName;

    private Integer relResourceIndex;

    private String reason;
}
