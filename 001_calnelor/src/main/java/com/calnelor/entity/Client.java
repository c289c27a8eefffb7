/*
 * JPA entity whose columns come from ClientDto; on insert it only fills a missing creation time.
 */
package com.calnelor.entity;

import com.calnelor.domain.client.ClientDto;
import lombok.ToString;

import javax.persistence.Entity;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@ToString
@Entity
@Table(name = "sys_client")
public class Client extends ClientDto {

    @PrePersist
    void prePersist() {
        // A creation time set by the caller is kept.
        if (this.createTime == null) {
            this.createTime = new java.util.Date();
        }
    }
}
