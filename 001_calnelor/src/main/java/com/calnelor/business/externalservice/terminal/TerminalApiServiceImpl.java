/*
 * Calls a remote terminal service over HTTP POST through one RestTemplate, built at construction
 * against a base URL from the terminal.service.url property. getTerminalList and getDeviceList
 * send the request as given and let RestClientException reach the caller. getTerminalMap and
 * getDeviceMap build a request from a list of numbers, call those two methods and turn the result
 * list into a lookup map keyed by number. They fall back to an empty map on empty input, a null
 * response or result, or a client error.
 */
package com.calnelor.business.externalservice.terminal;

import com.calnelor.business.externalservice.terminal.model.MsConfigDeviceQueryRequest;
import com.calnelor.business.externalservice.terminal.model.MsConfigTemialQueryRequest;
import com.calnelor.business.externalservice.terminal.model.MsDeviceInfo;
import com.calnelor.business.externalservice.terminal.model.MsQueryDeviceResponse;
import com.calnelor.business.externalservice.terminal.model.MsQueryTerminalResponse;
import com.calnelor.business.externalservice.terminal.model.MsTerminalQueryResponseInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the taxware terminal service (an outside server at terminal.service.url): looks up
 * the terminals and devices that users' tags name.
 */
@Service
public class TerminalApiServiceImpl implements TerminalApi {

    private static final Logger log = LoggerFactory.getLogger(TerminalApiServiceImpl.class);

    private final RestTemplate restTemplate;

    private final String terminalServiceUrl;

    public TerminalApiServiceImpl(RestTemplateBuilder restTemplateBuilder,
                                  @Value("${terminal.service.url:http://localhost:8080}") String terminalServiceUrl) {
        this.restTemplate = restTemplateBuilder.build();
        this.terminalServiceUrl = StringUtils.removeEnd(terminalServiceUrl, "/");
    }

    @Override
    public MsQueryTerminalResponse getTerminalList(MsConfigTemialQueryRequest request) {
        // TERMINAL_URL and DEVICE_URL come from the TerminalApi interface; postForObject can
        // return null when the reply has no body, which getTerminalMap checks for.
        return restTemplate.postForObject(terminalServiceUrl + TERMINAL_URL, request, MsQueryTerminalResponse.class);
    }

    @Override
    public MsQueryDeviceResponse getDeviceList(MsConfigDeviceQueryRequest request) {
        return restTemplate.postForObject(terminalServiceUrl + DEVICE_URL, request, MsQueryDeviceResponse.class);
    }

    /**
     * Terminal number -> terminal; empty when the service cannot be reached.
     */
    public Map<String, MsTerminalQueryResponseInfo> getTerminalMap(List<String> terminalNos) {
        // Null or empty input returns at once, without a remote call.
        if (CollectionUtils.isEmpty(terminalNos)) {
            return Collections.emptyMap();
        }
        MsConfigTemialQueryRequest request = new MsConfigTemialQueryRequest();
        request.setTerminalNoList(terminalNos);
        try {
            MsQueryTerminalResponse response = this.getTerminalList(request);
            // The response code is not consulted; only the result list decides what comes back.
            if (response == null || response.getResult() == null) {
                return Collections.emptyMap();
            }
            // Null entries and entries without a terminal number are dropped. For a duplicated
            // number the first entry is kept, so a result of [T1:a, T1:b] maps T1 to a.
            return response.getResult().stream()
                    .filter(Objects::nonNull)
                    .filter(info -> info.getTerminalNo() != null)
                    .collect(Collectors.toMap(MsTerminalQueryResponseInfo::getTerminalNo, Function.identity(), (a, b) -> a));
        } catch (RestClientException e) {
            // Only RestClientException is caught here; any other runtime error from the call
            // propagates to the caller.
            log.warn("terminal service query failed: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Device number -> device; empty when the service cannot be reached.
     */
    public Map<String, MsDeviceInfo> getDeviceMap(List<String> deviceNos) {
        // Mirrors getTerminalMap for devices: empty input, a null response or result, and client
        // errors all give an empty map, and the first device of a duplicated number wins.
        if (CollectionUtils.isEmpty(deviceNos)) {
            return Collections.emptyMap();
        }
        MsConfigDeviceQueryRequest request = new MsConfigDeviceQueryRequest();
        request.setDeviceNoList(deviceNos);
        try {
            MsQueryDeviceResponse response = this.getDeviceList(request);
            if (response == null || response.getResult() == null) {
                return Collections.emptyMap();
            }
            return response.getResult().stream()
                    .filter(Objects::nonNull)
                    .filter(info -> info.getDeviceNo() != null)
                    .collect(Collectors.toMap(MsDeviceInfo::getDeviceNo, Function.identity(), (a, b) -> a));
        } catch (RestClientException e) {
            log.warn("device service query failed: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }
}
