/*
 * Publishes a string message to one Redis pub/sub channel fixed at construction and returns the
 * count that Redis reports. Both the channel name and the message are encoded as UTF-8 and sent
 * through a raw connection callback, and the outcome is logged.
 */
package com.calnelor.event.publisher;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;

public class RedisMessagePublisher implements MessagePublisher {

    private static final Logger log = LoggerFactory.getLogger(RedisMessagePublisher.class);

    private final StringRedisTemplate redisTemplate;
    private final ChannelTopic topic;

    public RedisMessagePublisher(final StringRedisTemplate redisTemplate, final ChannelTopic topic){
        this.redisTemplate = redisTemplate;
        this.topic = topic;
    }

    @Override
    public Long publish(String message){
        // The flag true asks the template to hand the callback the connection itself rather than a
        // proxy. Whatever doInRedis returns, including null, is returned to the caller.
        return redisTemplate.execute(new RedisCallback<Long>() {
            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                Long result = connection.publish(topic.getTopic().getBytes(StandardCharsets.UTF_8),
                        message.getBytes(StandardCharsets.UTF_8));
                // Redis replies with the number of clients that received the message, so zero
                // means no one was subscribed then. That case is only logged as a warning, and the
                // value is still returned.
                if (result == null || result <= 0) {
                    log.warn("publish topic: {}, message: {}, result: {}, failed",
                            topic.getTopic(), message, result);
                } else {
                    log.info("publish topic: {}, message: {}, result: {}, successfully",
                            topic.getTopic(), message, result);
                }

                return result;
            }
        }, true);
    }
}
