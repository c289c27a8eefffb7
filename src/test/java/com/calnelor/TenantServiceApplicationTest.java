package com.calnelor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the program through its start class against MariaDB and Redis on this machine.
 */
@SpringBootTest
class TenantServiceApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsThroughItsStartClass() {
        assertThat(context.getBean(TenantServiceApplication.class)).isNotNull();
    }
}
