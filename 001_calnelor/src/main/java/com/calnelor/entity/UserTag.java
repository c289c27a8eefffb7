package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.ResultCheckStyle;
import org.hibernate.annotations.SQLInsert;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Tag of a user (table sys_user_tag): a name with a comma separated value, e.g. invoiceType = "s,c".
 * A user holds one tag of a name: a new tag saved under a name the user has replaces that tag's value.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_user_tag", uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "tag_name"}))
@SQLInsert(sql = "insert into sys_user_tag (tag_name, tag_value, user_id, id) values (?, ?, ?, ?) on duplicate key update tag_value = values(tag_value)",
        check = ResultCheckStyle.NONE)
public class UserTag {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "tag_name")
    private String tagName;

    @Column(name = "tag_value", length = 2000)
    private String tagValue;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", insertable = false, updatable = false)
    private User user;
}
