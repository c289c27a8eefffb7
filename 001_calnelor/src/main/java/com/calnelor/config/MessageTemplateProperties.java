/*
 * Spring configuration bean that binds the SMS and email template codes from properties under the
 * "xforce.tenant.message.template" prefix. Each code keeps its built-in default until a property
 * overrides it through the setters.
 */
package com.calnelor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MessageTemplateProperties.class)
@ConfigurationProperties("xforce.tenant.message.template")
public class MessageTemplateProperties {
    /**
     * Used as the SMS template code unless "xforce.tenant.message.template.sms-code" is set.
     */
    private String smsCode = "SMS_167528382";
    private String emailCode = "Emailtpl_001";
    /**
     * 超时时间
     */
    public static final int EXPIRE_TIME = 3;

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public String getEmailCode() {
        return emailCode;
    }
}
