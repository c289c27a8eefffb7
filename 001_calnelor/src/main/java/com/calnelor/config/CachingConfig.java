/*
 * Sets up Spring caching over Redis and Caffeine, plus two Redis pub/sub channels for refresh
 * notices. The primary CacheManager is built from redisCacheManagerBuilder, which sets a TTL in
 * minutes, a "uc:<cacheName>:" key prefix, string keys and JSON values. The JSON values come from
 * redisSerializer, which customises a copy of the shared ObjectMapper; the RedisTemplate bean
 * reuses that serializer setup. Each topic gets a listener container and a publisher bound by
 * qualifier. The strategy listener forwards through the ApplicationEventPublisher that Spring
 * injects via setApplicationEventPublisher, so that callback must have run before its container
 * bean is built.
 */
package com.calnelor.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.calnelor.event.publisher.MessagePublisher;
import com.calnelor.event.publisher.RedisMessagePublisher;
import com.calnelor.event.subscriber.RefreshingGreyscaleMessageSubscriber;
import com.calnelor.event.subscriber.RefreshingStrategyMessageSubscriber;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.cache.interceptor.CacheErrorHandler;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * @see RedisCacheConfiguration default use cache name
 */
@AutoConfigureBefore(CacheInitConfig.class)
@Configuration
@EnableCaching
public class CachingConfig  extends CachingConfigurerSupport implements ApplicationEventPublisherAware {
    private static final Logger logger = LoggerFactory.getLogger(CachingConfig.class);
    private final LettuceConnectionFactory lettuceConnectionFactory;
    /**
     * Defaults to 600 minutes, so Redis entries live 10 hours unless the property is set.
     */
    @Value("${xforce.tenant.cache.redis.time-live-minutes:600}")
    private Long redisTimeLiveMinutes;
    /**
     * Defaults to 3 seconds, so local entries are short-lived copies that soon fall back to the
     * source.
     */
    @Value("${xforce.tenant.cache.caffeine.time-live-seconds:3}")
    private Long caffeineTimeLiveSeconds;
    /**
     * Defaults to 2000 entries per Caffeine cache; past that, Caffeine evicts entries by size.
     */
    @Value("${xforce.tenant.cache.caffeine.maximum-size:2000}")
    private Long caffeineMaximumSize;

    /**
     * Filled by the Aware callback and passed by hand to the strategy subscriber, which is not a
     * Spring bean.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    /**
     * The injected mapper is never changed here; redisSerializer works on a copy of it.
     */
    private final ObjectMapper objectMapper;


    public CachingConfig(LettuceConnectionFactory lettuceConnectionFactory, ObjectMapper objectMapper) {
        this.lettuceConnectionFactory = lettuceConnectionFactory;
        this.objectMapper = objectMapper;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }


    /**
     * @return local cache manager
     */
    @Bean("caffeineCacheManager")
    public CaffeineCacheManager caffeineCacheManager() {
        final CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager();
        // Unlike the Redis defaults, which disable null caching, the local cache stores null
        // results too.
        caffeineCacheManager.setAllowNullValues(true);
        // recordStats turns on hit and miss counters; expiry counts from each write, not from each
        // read.
        caffeineCacheManager.setCaffeine(Caffeine.newBuilder()
            .recordStats()
            .expireAfterWrite(Duration.ofSeconds(caffeineTimeLiveSeconds))
            .maximumSize(caffeineMaximumSize));
        return caffeineCacheManager;
    }


    @Bean("redisCacheManagerBuilder")
    public RedisCacheManager.RedisCacheManagerBuilder redisCacheManagerBuilder() {
        // Example: cache "tenant" with key "42" is stored in Redis under "uc:tenant:42", holding
        // JSON from redisSerializer and expiring after redisTimeLiveMinutes.
        final RedisCacheConfiguration redisCacheConfiguration = RedisCacheConfiguration
            .defaultCacheConfig()
            .disableCachingNullValues()
            .entryTtl(Duration.ofMinutes(redisTimeLiveMinutes))
            .computePrefixWith((cacheName) -> "uc:" + cacheName + ":")
            .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(keySerializer()))
            .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(redisSerializer()));
        redisCacheConfiguration.usePrefix();
        // Returns the builder, not a manager; cacheManager() builds it. Since this is a proxied
        // @Configuration, that call gets this same bean instance.
        final RedisCacheManager.RedisCacheManagerBuilder redisCacheManagerBuilder = RedisCacheManager.RedisCacheManagerBuilder.fromConnectionFactory(lettuceConnectionFactory).cacheDefaults(redisCacheConfiguration);
        return redisCacheManagerBuilder;
    }

    private RedisSerializer<String> keySerializer() {
        return new StringRedisSerializer();
    }

    /**
     * Each call creates a new mapper and serializer. copy() keeps these settings out of the
     * application-wide ObjectMapper.
     */
    private GenericJackson2JsonRedisSerializer redisSerializer() {
        final ObjectMapper objectMapper = this.objectMapper.copy();
        Hibernate5Module hibernate5Module = new Hibernate5Module();
        // With USE_TRANSIENT_ANNOTATION off, @Transient properties are still written. Lazy
        // associations that are not loaded are written as their id rather than loaded, and
        // Hibernate collections become plain ones, so cached values can be read back with no
        // session.
        hibernate5Module.disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION);
        hibernate5Module.enable(Hibernate5Module.Feature.REPLACE_PERSISTENT_COLLECTIONS);
        hibernate5Module.enable(Hibernate5Module.Feature.SERIALIZE_IDENTIFIER_FOR_LAZY_NOT_LOADED_OBJECTS);
        hibernate5Module.disable(Hibernate5Module.Feature.FORCE_LAZY_LOADING);
        objectMapper.registerModule(hibernate5Module);
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.enable(MapperFeature.USE_ANNOTATIONS);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Each later call replaces the earlier one, so NON_EMPTY applies: null and empty values
        // are left out of the JSON.
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Fields of any visibility are read and written, so private fields with no getters still
        // reach Redis.
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        // When JSON is read back, only class names starting with these prefixes, or array types,
        // are accepted as type ids; any other type id makes deserialization fail.
        final BasicPolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
            .allowIfSubType("com.calnelor.")
            .allowIfSubType("java.util.")
            .allowIfSubType("java.time.")
            .allowIfSubType("java.lang.")
            .allowIfSubType("java.math.")
            .allowIfSubType("java.sql.")
            .allowIfSubTypeIsArray()
            .build();
        // NON_FINAL with PROPERTY writes an "@class" property into each non-final object. This
        // lets a value read back as its original class instead of a Map.
        objectMapper.activateDefaultTyping(typeValidator, ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Lets stored strings with raw control characters still parse instead of failing on read.
        objectMapper.enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature());
        final GenericJackson2JsonRedisSerializer serializer = new GenericJackson2JsonRedisSerializer(objectMapper);
        return serializer;
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        // Keys are plain strings and values use the same typed JSON as the Redis caches, so both
        // read each other's entries.
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(redisSerializer());
        template.setConnectionFactory(connectionFactory);
        return template;
    }


    @Primary
    @Bean
    public CacheManager cacheManager() {
        // @Primary makes this Redis manager the default for caching annotations that name no
        // manager; Caffeine is used only when asked for by bean name.
        CacheManager cacheManager = redisCacheManagerBuilder().build();
        return cacheManager;
    }

    /**
     * Logs cache errors instead of throwing them back at the caller.
     */
    public CacheErrorHandler errorHandler() {
        // Spring's cache interceptor uses this handler. Since no method rethrows, a failed get is
        // treated as a miss and the annotated method runs. A failed put, evict or clear only logs,
        // and the call still succeeds.
        return new CacheErrorHandler() {
            @Override
            public void handleCacheGetError(RuntimeException exception, Cache cache, Object key) {
                logger.error("Cache Get: {} failed", key, exception);
            }

            @Override
            public void handleCachePutError(RuntimeException exception, Cache cache, Object key, Object value) {
                logger.error("Cache Put: {} failed", key, exception);
            }

            @Override
            public void handleCacheEvictError(RuntimeException exception, Cache cache, Object key) {
                logger.error("Cache Evict: {} failed", key, exception);
            }

            @Override
            public void handleCacheClearError(RuntimeException exception, Cache cache) {
                logger.error("Cache Clear failed", exception);
            }
        };
    }

    @Bean("refreshingStrategyTopic")
    public ChannelTopic topic() {
        // The listener container and the publisher for strategy refreshes both inject this topic
        // by qualifier, so they use the same channel name.
        return new ChannelTopic("refresh:strategy");
    }

    @Bean("refreshingStrategyRedisMessageListenerContainer")
    public RedisMessageListenerContainer refreshingStrategyRedisMessageListenerContainer(
        RedisConnectionFactory connectionFactory,
        RedisTemplate<String, Object> redisTemplate,
        @Qualifier("refreshingStrategyTopic")
            ChannelTopic topic) {
        logger.info("RedisMessageListenerContainer add messageListener");
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // The subscriber is created here rather than injected, so its event publisher has to be
        // set by hand before it is wrapped.
        RefreshingStrategyMessageSubscriber messageSubscriber = new RefreshingStrategyMessageSubscriber();
        messageSubscriber.setApplicationEventPublisher(applicationEventPublisher);
        MessageListenerAdapter messageListenerAdapter = new MessageListenerAdapter(messageSubscriber);
        container.addMessageListener(messageListenerAdapter, topic);
        return container;
    }

    @Bean("refreshingStrategyRedisPublisher")
    public MessagePublisher refreshingStrategyRedisPublisher(
        StringRedisTemplate redisTemplate,
        @Qualifier("refreshingStrategyTopic") ChannelTopic topic) {
        // Messages sent on this topic reach every listener container on the same Redis that
        // subscribes to "refresh:strategy".
        return new RedisMessagePublisher(redisTemplate, topic);
    }

    @Bean("refreshingGreyscaleTopic")
    public ChannelTopic greyscaleTopic() {
        return new ChannelTopic("refresh:greyscale");
    }

    @Bean("refreshingGreyscaleRedisMessageListenerContainer")
    public RedisMessageListenerContainer refreshingGreyscaleRedisMessageListenerContainer(
        RedisConnectionFactory connectionFactory,
        RefreshingGreyscaleMessageSubscriber greyscaleMessageSubscriber,
        @Qualifier("refreshingGreyscaleTopic") ChannelTopic topic) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // The greyscale subscriber is a Spring bean passed straight to addMessageListener, so it
        // must implement MessageListener itself; no adapter is used.
        container.addMessageListener(greyscaleMessageSubscriber, topic);
        return container;
    }

    /**
     * The bean name comes from a constant on MessagePublisher, so callers can use the same
     * constant as a qualifier.
     */
    @Bean(MessagePublisher.TOPIC_NAME_REFRESHING_GREYSCALE)
    public MessagePublisher refreshingGreyscaleRedisPublisher(
        StringRedisTemplate redisTemplate,
        @Qualifier("refreshingGreyscaleTopic") ChannelTopic topic) {
        return new RedisMessagePublisher(redisTemplate, topic);
    }
}
