package com.calnelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Start class of the tenant service: scans every configuration, controller, service, listener and DAO
 * under com.calnelor, and runs their scheduled jobs.
 */
@SpringBootApplication
@EnableScheduling
public class TenantServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(TenantServiceApplication.class, args);
    }
}
