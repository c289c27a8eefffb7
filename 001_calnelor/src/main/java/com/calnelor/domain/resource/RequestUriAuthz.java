package com.calnelor.domain.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Set;

/**
 * What an API requires: the resource codes that grant it and whether sign-in or authorisation
 * checks are skipped.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestUriAuthz implements Serializable {

    private Set<String> resourceCodes;

    private Boolean skipAuthentication;

    private Boolean skipAuthorization;
}
