/*
 * Registers an empty Spring service bean with no fields or methods.
 */
package com.calnelor.business.statistics.service;

import org.springframework.stereotype.Service;

@Service
public class VersionTwoDotZeroService {
}
