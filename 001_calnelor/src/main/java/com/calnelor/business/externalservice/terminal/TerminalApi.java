/*
 * Describes two POST calls that each send a query object as the JSON request body and read a typed
 * response, one for terminal lists and one for device lists. Both paths carry the
 * useLoginAuth=false query parameter inside the path string.
 */
package com.calnelor.business.externalservice.terminal;

import com.calnelor.business.externalservice.terminal.model.MsConfigDeviceQueryRequest;
import com.calnelor.business.externalservice.terminal.model.MsConfigTemialQueryRequest;
import com.calnelor.business.externalservice.terminal.model.MsQueryDeviceResponse;
import com.calnelor.business.externalservice.terminal.model.MsQueryTerminalResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

public interface TerminalApi {

    /**
     * The path is a constant so the mapping annotation and any other code share one exact string,
     * query parameter included.
     */
    String TERMINAL_URL = "/taxware/configTerminal/getTerminalList?useLoginAuth=false";
    String DEVICE_URL = "/taxware/configDevice/getDeviceList?useLoginAuth=false";

    /**
     * The name attribute is only a label; the request is routed by value alone.
     */
    @ResponseBody
    @PostMapping(name = "获取终端信息", value = TERMINAL_URL)
    MsQueryTerminalResponse getTerminalList(@RequestBody MsConfigTemialQueryRequest request);

    @ResponseBody
    @PostMapping(name = "获取设备信息", value = DEVICE_URL)
    MsQueryDeviceResponse getDeviceList(@RequestBody MsConfigDeviceQueryRequest request);
}
