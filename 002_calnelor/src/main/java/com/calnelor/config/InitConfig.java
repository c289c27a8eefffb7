package com.calnelor.config;

import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Date;

@Configuration
public class InitConfig implements ApplicationContextAware {


    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException{
        this.applicationContext = applicationContext;
    }


    @Bean
    public SpringContextHolder initSpringContextHolder() {
        // The context is set by the Aware callback before this bean method runs, so the holder
        // gets the live context.
        return new SpringContextHolder(applicationContext);
    }

    /**
     * The built-in org types (group 0, company 1, other org 2, as the OrgType values) stored under
     * tenant 0, where OrgTypeService, OrgTypeController and the org Excel import read them; a
     * tenant's own types then get ids from 3 up. Rows already there are left alone.
     */
    @Bean
    public ApplicationRunner initSystemOrgTypes(JdbcTemplate jdbcTemplate) {
        return args -> {
            Object[][] types = {{0, "GROUP", "集团"}, {1, "COMPANY", "公司"}, {2, "NORMAL", "其它组织"}};
            for (Object[] type : types) {
                Integer count = jdbcTemplate.queryForObject("select count(*) from sys_org_type where org_type_id = ?", Integer.class, type[0]);
                if (count == null || count == 0) {
                    jdbcTemplate.update("insert into sys_org_type(org_type_id, tenant_id, code, name, status, create_time) values (?, 0, ?, ?, 1, ?)",
                            type[0], type[1], type[2], new Date());
                    // an id of 0 is taken as "next id" on insert, so the group row is set to 0 afterwards
                    jdbcTemplate.update("update sys_org_type set org_type_id = ? where tenant_id = 0 and code = ?", type[0], type[1]);
                }
            }
        };
    }



}
