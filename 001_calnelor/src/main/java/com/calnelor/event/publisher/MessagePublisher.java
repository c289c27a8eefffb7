package com.calnelor.event.publisher;

public interface MessagePublisher {
    /**
     * redis topic name - 刷新data scope策略缓存
     */
    String TOPIC_NAME_REFRESHING_STRATEGY = "refreshingStrategyRedisPublisher";
    /**
     * redis topic name - 刷新灰度缓存
     */
    String TOPIC_NAME_REFRESHING_GREYSCALE = "refreshingGreyscaleRedisPublisher";

    /**
     * The Redis implementation returns the receiver count and logs null or zero as failure.
     */
    Long publish(final String message);
}
