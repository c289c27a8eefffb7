package com.calnelor.event.dto;

import com.calnelor.entity.Company;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved company, published to subscribers after commit.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class CompanyChanged {
    private Company company;
}
