package com.calnelor;

import com.calnelor.business.messagebus.bus.TaxPayerSyncService;
import com.calnelor.config.GlobalThreadPoolConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;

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

    @Test
    void runsTheScheduledJobs(@Autowired ScheduledTaskHolder scheduling) {
        // the taxpayer sync is enabled in the tests' settings
        assertThat(scheduling.getScheduledTasks()).extracting(task -> task.getTask().toString())
                .contains(GlobalThreadPoolConfig.class.getName() + ".threadInfo", TaxPayerSyncService.class.getName() + ".pullTaxPayerMessage");
    }
}
