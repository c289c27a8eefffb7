/*
 * Stand-in for io.geewit's SnowflakeGenerator (outside code that no registry serves): a Hibernate
 * identifier generator giving 64-bit time-ordered ids (41 bits of milliseconds since 2020-01-01,
 * 10 bits of worker id, 12 bits of sequence), which keeps an id already set on the entity. The
 * worker id comes from the system property or environment variable SNOWFLAKE_WORKER_ID (0-1023,
 * default 0).
 */
package io.geewit.data.jpa.essential.id;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

import java.io.Serializable;

public class SnowflakeGenerator implements IdentifierGenerator {

    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_BITS = 10L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long MAX_SEQUENCE = (1L << SEQUENCE_BITS) - 1;
    private static final long WORKER_ID = workerId();

    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
        Serializable existing = session.getEntityPersister(null, object).getIdentifier(object, session);
        if (existing != null && !(existing instanceof Number && ((Number) existing).longValue() <= 0)) {
            return existing;
        }
        return nextId();
    }

    /**
     * A new id for the named entity (all names share one sequence).
     */
    public static long id(String entityName) {
        return nextId();
    }

    public static long id(Class<?> entityClass) {
        return nextId();
    }

    private static synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & MAX_SEQUENCE;
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
    }

    private static long workerId() {
        String value = System.getProperty("SNOWFLAKE_WORKER_ID", System.getenv("SNOWFLAKE_WORKER_ID"));
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        long id = Long.parseLong(value.trim());
        if (id < 0 || id >= (1L << WORKER_BITS)) {
            throw new IllegalArgumentException("SNOWFLAKE_WORKER_ID must be between 0 and " + ((1L << WORKER_BITS) - 1));
        }
        return id;
    }
}
