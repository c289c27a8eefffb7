package com.calnelor.dao;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import javax.persistence.Table;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Revisions (Envers audit rows) of an audited entity, read from its audit table
 * (table of the entity + "_aud") into a DTO whose properties are the camel-case column names.
 */
@Repository
public class AuditCustomizedDao {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_]+");

    private final JdbcTemplate jdbcTemplate;

    public AuditCustomizedDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The revisions whose column key has the value, newest first.
     */
    @SuppressWarnings("unchecked")
    public <T> Page<T> findHisByKey(Pageable pageable, Class<?> clazz, Class<?> auditClazz, String key, Object value) {
        Table table = clazz.getAnnotation(Table.class);
        if (table == null || !IDENTIFIER.matcher(table.name()).matches() || key == null || !IDENTIFIER.matcher(key).matches()) {
            throw new IllegalArgumentException("不支持的审计查询: " + clazz.getSimpleName() + "." + key);
        }
        String auditTable = table.name() + "_aud";
        Long total = jdbcTemplate.queryForObject("select count(*) from " + auditTable + " where " + key + " = ?", Long.class, value);
        List<?> content = jdbcTemplate.query("select * from " + auditTable + " where " + key + " = ? order by rev desc limit ? offset ?",
                BeanPropertyRowMapper.newInstance(auditClazz), value, pageable.getPageSize(), pageable.getOffset());
        return new PageImpl<>((List<T>) content, pageable, total == null ? 0L : total);
    }
}
