/*
 * Holds one parsed row of the user import sheet. The Excel reader fills each field through its
 * setter from the column named in the field's annotation. String cells are trimmed on the way in,
 * while the numbers and the date are kept as read. The action must not be blank under bean
 * validation, and the password is left out of the row's text form.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.calnelor.business.excel.DataRow;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * One row of the user import sheet. Each string setter trims its cell.
 */
@Getter
@ToString(exclude = "password")
public class UserImportDTO extends DataRow implements Serializable {
    /**
     * 新建 / 修改
     */
    @NotBlank(message = "操作不能为空")
    @ExcelProperty(value = "操作")
    private String action;
    @ExcelProperty(value = "账号")
    private String username;
    @ExcelProperty(value = "手机")
    private String telPhone;
    @ExcelProperty(value = "邮箱")
    private String email;
    /**
     * Left out of toString at class level, so printing or logging a row never shows it.
     */
    @ExcelProperty(value = "密码")
    private String password;
    @ExcelProperty(value = "姓名")
    private String userName;
    @ExcelProperty(value = "员工代码")
    private String userCode;
    @ExcelProperty(value = "工号")
    private String userNumber;
    /**
     * 男 / 女
     */
    @ExcelProperty(value = "性别")
    private String userSex;
    @ExcelProperty(value = "身份证号")
    private String userIdCard;
    @ExcelProperty(value = "联系电话")
    private String userPhone;
    @ExcelProperty(value = "办公电话")
    private String userWorkTel;
    @ExcelProperty(value = "联系地址")
    private String contactAddr;
    /**
     * Read as a number here, while the export row holds status as text.
     */
    @ExcelProperty(value = "状态")
    private Integer status;
    @ExcelProperty(value = "过期时间")
    @DateTimeFormat("yyyy-MM-dd")
    private Date expiredDate;
    /**
     * 1: 首次登录需修改密码
     */
    @ExcelProperty(value = "首次登录修改密码")
    private Integer changePasswordFlag;
    /**
     * 用户来源 (内部 / 外部)
     */
    @ExcelProperty(value = "用户来源")
    private String sourceType;

    public String getUsername() {
        return username;
    }

    /**
     * 姓名 (explicit: Lombok would skip it next to getUsername)
     */
    public String getUserName() {
        return userName;
    }

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = StringUtils.trim(telPhone);
    }

    public void setEmail(String email) {
        this.email = StringUtils.trim(email);
    }

    /**
     * Spaces around the password are dropped too, so " abc " is stored as "abc".
     */
    public void setPassword(String password) {
        this.password = StringUtils.trim(password);
    }

    public void setUserName(String userName) {
        this.userName = StringUtils.trim(userName);
    }

    public void setUserCode(String userCode) {
        this.userCode = StringUtils.trim(userCode);
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = StringUtils.trim(userNumber);
    }

    public void setUserSex(String userSex) {
        this.userSex = StringUtils.trim(userSex);
    }

    public void setUserIdCard(String userIdCard) {
        this.userIdCard = StringUtils.trim(userIdCard);
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = StringUtils.trim(userPhone);
    }

    public void setUserWorkTel(String userWorkTel) {
        this.userWorkTel = StringUtils.trim(userWorkTel);
    }

    public void setContactAddr(String contactAddr) {
        this.contactAddr = StringUtils.trim(contactAddr);
    }

    /**
     * Integer and Date cells arrive already converted and are stored without change.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setChangePasswordFlag(Integer changePasswordFlag) {
        this.changePasswordFlag = changePasswordFlag;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = StringUtils.trim(sourceType);
    }
}
