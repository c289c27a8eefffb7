package com.calnelor.domain.account;

import lombok.Getter;
import lombok.Setter;

/**
 * Place of an account that could not be saved in a batch, with the reason.
 */
@Getter
@Setter
public class AccountExceptionDto extends AccountDto {

    private String message;

    public AccountExceptionDto() {
    }

    public AccountExceptionDto(String message) {
        this.message = message;
    }
}
