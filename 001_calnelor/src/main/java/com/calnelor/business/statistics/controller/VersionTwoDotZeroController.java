/*
 * Spring controller that implements the version 2.0 statistics API interface, providing its
 * generic count operation documented through Swagger annotations.
 */
package com.calnelor.business.statistics.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.statistics.VersionTwoDotZeroApi;

import io.swagger.annotations.Api;

import org.springframework.stereotype.Controller;

/**
 *  2.0统计接口相关
 */
@Api(value = "统计接口相关接口", description = "统计接口相关接口")
@Controller
public class VersionTwoDotZeroController implements VersionTwoDotZeroApi {


    @Override
    public  <T> ResponseEntity<T> count() {

        return null;
    }



}
