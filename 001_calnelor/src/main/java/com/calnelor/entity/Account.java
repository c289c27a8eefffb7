package com.calnelor.entity;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.event.dto.AccountChangedValid;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import lombok.AccessLevel;
import org.springframework.data.history.RevisionMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Login account (table sys_account). One account can hold users in several tenants.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_account")
public class Account extends AccountDto {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "account_id")
    private Long accountId;

    /**
     * Encrypted password.
     */
    @JsonIgnore
    @Column(name = "password")
    private String password;

    @JsonIgnore
    @Column(name = "salt")
    private String salt;

    /**
     * The plain password while it is being set (checked against the password strategy), never stored.
     */
    @JsonIgnore
    @Transient
    private String rawPassword;

    /**
     * The account must bind a phone number at login.
     */
    @Column(name = "bind_phone")
    private Boolean bindPhone;

    /**
     * The account must bind an e-mail address at login.
     */
    @Column(name = "bind_email")
    private Boolean bindEmail;

    /**
     * Set to skip the password-strategy listeners on the next save.
     */
    @JsonIgnore
    @Transient
    private Boolean ignoreStrategyListener;

    @JsonIgnore
    @OneToMany(mappedBy = "account", fetch = FetchType.LAZY)
    private List<User> users;

    /**
     * The encrypted password as loaded (or last saved), to tell a password change.
     */
    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient String loadedPassword;

    @PostLoad
    void keepLoadedValues() {
        this.loadedPassword = this.password;
    }

    @PrePersist
    void publishPreInsert() {
        // A new account not told otherwise need not change its password at the next login.
        if (this.changePasswordFlag == null) {
            this.changePasswordFlag = Boolean.FALSE;
        }
        // A new account without a status is enabled, as new users and tenants are.
        if (this.status == null) {
            this.status = 1;
        }
        this.publishChangedValid(RevisionMetadata.RevisionType.INSERT);
    }

    @PreUpdate
    void publishPreUpdate() {
        this.publishChangedValid(RevisionMetadata.RevisionType.UPDATE);
    }

    /**
     * The password strategies check the account before it is saved; the defaults they fill in are
     * saved with it. A new password also stamps the time of the change.
     */
    private void publishChangedValid(RevisionMetadata.RevisionType revisionType) {
        // the password expiry strategy counts from the last change of the password
        if (this.password != null && !Objects.equals(this.password, this.loadedPassword)) {
            this.pwdLastUpdateTime = new Date();
        }
        AccountChangedValid changedValid = AccountChangedValid.builder()
                .tenantId(this.tenantId)
                .accountId(this.accountId)
                .email(this.email)
                .telPhone(this.telPhone)
                .password(this.password)
                .rawPassword(this.rawPassword)
                .ignoreStrategyListener(this.ignoreStrategyListener)
                .bindAuthFlag(this.bindAuthFlag)
                .changePasswordFlag(this.changePasswordFlag)
                .passwdLength(this.passwdLength)
                .build();
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(revisionType, changedValid));
        this.bindAuthFlag = changedValid.getBindAuthFlag();
        this.changePasswordFlag = changedValid.getChangePasswordFlag();
        this.passwdLength = changedValid.getPasswdLength();
    }

    @PostPersist
    void publishPostInsert() {
        this.publishPasswordHistory(RevisionMetadata.RevisionType.INSERT);
    }

    @PostUpdate
    void publishPostUpdate() {
        this.publishPasswordHistory(RevisionMetadata.RevisionType.UPDATE);
    }

    /**
     * A new or changed password goes into the password history.
     */
    private void publishPasswordHistory(RevisionMetadata.RevisionType revisionType) {
        if (this.password != null && !Objects.equals(this.password, this.loadedPassword)) {
            PasswordHistory passwordHistory = new PasswordHistory();
            passwordHistory.setAccountId(this.accountId);
            passwordHistory.setTenantId(this.tenantId);
            passwordHistory.setPassword(this.password);
            passwordHistory.setCreateTime(new Date());
            EntityEventPublisher.publish(new EntityPostSaveEvent<>(revisionType, passwordHistory));
        }
        this.loadedPassword = this.password;
    }
}
