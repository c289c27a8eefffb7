package com.calnelor.business.tenant.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * One row of the user export sheet (filled into the template by field name).
 */
@Data
public class UserExportDTO implements Serializable {
    private String username;
    private String telPhone;
    private String email;
    /**
     * 姓名
     */
    private String name;
    private String userName;
    private String userCode;
    private String userNumber;
    /**
     * 男 / 女
     */
    private String userSex;
    private String userIdCard;
    private String userPhone;
    private String userWorkTel;
    private String contactAddr;
    private String status;
    private String expiredDate;
    /**
     * 1: 首次登录需修改密码
     */
    private Integer changePasswordFlag;
    /**
     * 用户来源
     */
    private String sourceType;

    /*
     * Explicit accessors: Lombok generates only one of a pair of names that differ in case.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
