package com.calnelor.domain.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.web.bind.annotation.RequestMethod;

import java.io.Serializable;

/**
 * An API address: url plus request method (the key of the route authorisation map).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestUri implements Serializable {

    private String url;

    private RequestMethod requestMethod;
}
