package com.calnelor.domain.account;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Answer to the Didi account notice: error number and message.
 */
@Getter
@Setter
public class DidiAccountDto implements Serializable {

    private Integer errno;

    private String errmsg;
}
