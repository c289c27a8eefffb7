/*
 * Sets up local and Redis caching plus a Redis pub/sub channel for strategy refresh messages. A
 * Caffeine manager keeps entries for seconds, while a Redis manager is both primary and the
 * default for cache annotations. The Redis manager and the RedisTemplate store values through a
 * JSON serializer built from a copy of the injected ObjectMapper, with Hibernate, java.time and
 * class-type support. Cache errors reaching the error handler are logged, not thrown. The event
 * publisher received through the Aware callback is handed to the subscriber when the listener
 * container bean is built.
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

@AutoConfigureBefore(CacheInitConfig.class)
@Configuration
@EnableCaching
@SuppressWarnings("all")
public class CachingConfig extends CachingConfigurerSupport implements ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(CachingConfig.class);

    private final LettuceConnectionFactory lettuceConnectionFactory;

    private final ObjectMapper objectMapper;

    /**
     * Redis entry lifetime, 600 minutes (ten hours) unless configured.
     */
    @Value("${xforce.tenant.cache.redis.time-live-minutes:600}")
    private Long redisTimeLiveMinutes;

    /**
     * A local entry is at most 3 seconds old by default, so local reads lag other nodes' changes
     * by no more than that.
     */
    @Value("${xforce.tenant.cache.caffeine.time-live-seconds:3}")
    private Long caffeineTimeLiveSeconds;

    /**
     * Caffeine evicts entries once the count passes this bound, 2000 by default.
     */
    @Value("${xforce.tenant.cache.caffeine.maximum-size:2000}")
    private Long caffeineMaximumSize;

    /**
     * Spring sets this during the Aware callback, before any bean method here runs, and it is read
     * when the listener container is built.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public CachingConfig(LettuceConnectionFactory lettuceConnectionFactory, ObjectMapper objectMapper) {
        this.lettuceConnectionFactory = lettuceConnectionFactory;
        this.objectMapper = objectMapper;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Bean("caffeineCacheManager")
    public CaffeineCacheManager caffeineCacheManager() {
        CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager();
        // Null method results are cached locally, unlike the Redis manager, which has null caching
        // disabled.
        caffeineCacheManager.setAllowNullValues(true);
        // recordStats keeps hit and miss counters on each Caffeine cache.
        caffeineCacheManager.setCaffeine(Caffeine.newBuilder()
                .recordStats()
                .expireAfterWrite(Duration.ofSeconds(caffeineTimeLiveSeconds))
                .maximumSize(caffeineMaximumSize));
        return caffeineCacheManager;
    }

    @Bean("redisCacheManagerBuilder")
    public RedisCacheManager.RedisCacheManagerBuilder redisCacheManagerBuilder() {
        // Keys are prefixed with "uc:" and the cache name, so key 42 in cache "tenant" is stored
        // as "uc:tenant:42".
        RedisCacheConfiguration redisCacheConfiguration =
                RedisCacheConfiguration.defaultCacheConfig()
                        .disableCachingNullValues()
                        .entryTtl(Duration.ofMinutes(redisTimeLiveMinutes))
                        .computePrefixWith(cacheName -> "uc:" + cacheName + ":")
                        .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(keySerializer()))
                        .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer((RedisSerializer) redisSerializer()));

        redisCacheConfiguration.usePrefix();
        // Exposed as a builder bean rather than a manager, so cacheManager() builds the actual
        // manager from it.
        RedisCacheManager.RedisCacheManagerBuilder redisCacheManagerBuilder = RedisCacheManager.RedisCacheManagerBuilder
                .fromConnectionFactory(lettuceConnectionFactory)
                .cacheDefaults(redisCacheConfiguration);
        return redisCacheManagerBuilder;
    }

    /**
     * Keys are written as plain strings, which keeps the prefixed keys readable in Redis.
     */
    private RedisSerializer<String> keySerializer() {
        return new StringRedisSerializer();
    }

    // 用于redis Hibernate 5
    private GenericJackson2JsonRedisSerializer redisSerializer() {
        //create a customized mapper for the serializer
        ObjectMapper objectMapper = this.objectMapper.copy();
        // configure Hibernate module (5 or 4)
        // in this configuration, only association annotated with @JsonIgnore will not be serialized
        // in order to register this module when we call copy() any custom config that would have been set to the mapper is taken into account
        Hibernate5Module hibernate5Module = new Hibernate5Module();
        // Fields marked @Transient are still written; Hibernate collections become plain Java
        // collections; an unloaded lazy association is written as its id only; serialization never
        // triggers lazy loading.
        hibernate5Module.disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION);
        hibernate5Module.enable(Hibernate5Module.Feature.REPLACE_PERSISTENT_COLLECTIONS);
        hibernate5Module.enable(Hibernate5Module.Feature.SERIALIZE_IDENTIFIER_FOR_LAZY_NOT_LOADED_OBJECTS);
        hibernate5Module.disable(Hibernate5Module.Feature.FORCE_LAZY_LOADING);
        objectMapper.registerModule(hibernate5Module);
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.enable(MapperFeature.USE_ANNOTATIONS);
        // Lets cached JSON containing raw control characters inside strings still be read back.
        objectMapper.enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature());
        // Unknown properties are skipped on read, so entries written by an older class shape still
        // deserialize.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Each inclusion setter is called twice and the second call wins, leaving NON_EMPTY: null,
        // empty strings and empty collections are not written, so on read such a field keeps its
        // class default.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);
        // Fields of any visibility are serialized, whether or not getters exist.
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        // On read, only class names under these prefixes, or arrays, are accepted as type ids; any
        // other class in cached JSON fails deserialization.
        BasicPolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("com.calnelor.")
                .allowIfSubType("java.util.")
                .allowIfSubType("java.time.")
                .allowIfSubType("java.lang.")
                .allowIfSubType("java.math.")
                .allowIfSubType("java.sql.")
                .allowIfSubTypeIsArray()
                .build();
        // Adds a class-name property to every non-final value, so a cached object comes back as
        // its own type rather than a map.
        objectMapper.activateDefaultTyping(typeValidator, ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        GenericJackson2JsonRedisSerializer serializer = new GenericJackson2JsonRedisSerializer(objectMapper);
        return serializer;
    }

    /**
     * Keys are strings and values use the same JSON format as the cache, so both read the same
     * entries; each call to redisSerializer builds a fresh mapper.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(redisSerializer());
        template.setConnectionFactory(connectionFactory);
        return template;
    }


    /**
     * Primary, so a plain CacheManager injection gets Redis; the Caffeine manager must be asked
     * for by name.
     */
    @Primary
    @Bean
    @Override
    public CacheManager cacheManager() {
        // Within this configuration class the call goes through the container proxy, so it returns
        // the registered builder bean.
        CacheManager cacheManager = redisCacheManagerBuilder().build();
        return cacheManager;
    }

    @Override
    public CacheErrorHandler errorHandler() {
        // A handler that returns without throwing makes Spring treat a failed get as a cache miss,
        // so the method runs. A failed put, evict or clear does not fail the caller.
        return new CacheErrorHandler() {
            @Override
            public void handleCacheGetError(RuntimeException exception, Cache cache, Object key) {
                log.error("Cache Get: {} failed", key, exception);
            }

            @Override
            public void handleCachePutError(RuntimeException exception, Cache cache, Object key, Object value) {
                log.error("Cache Put: {} failed", key, exception);
            }

            @Override
            public void handleCacheEvictError(RuntimeException exception, Cache cache, Object key) {
                log.error("Cache Evict: {} failed", key, exception);
            }

            @Override
            public void handleCacheClearError(RuntimeException exception, Cache cache) {
                log.error("Cache Clear failed", exception);
            }
        };
    }

    @Bean("refreshingStrategyTopic")
    public ChannelTopic topic() {
        // Channel name shared by the subscriber container and the publisher below.
        return new ChannelTopic("refresh:strategy");
    }

    @Bean("refreshingStrategyRedisMessageListenerContainer")
    public RedisMessageListenerContainer refreshingStrategyRedisMessageListenerContainer(RedisConnectionFactory connectionFactory,
                                                                                          RedisTemplate<String, Object> redisTemplate,
                                                                                          @Qualifier("refreshingStrategyTopic") ChannelTopic topic) {
        log.info("RedisMessageListenerContainer add messageListener");
        final RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // The subscriber is created here rather than injected, so it gets its event publisher by
        // hand before it is wrapped.
        RefreshingStrategyMessageSubscriber messageSubscriber = new RefreshingStrategyMessageSubscriber();
        messageSubscriber.setApplicationEventPublisher(applicationEventPublisher);
        final MessageListenerAdapter messageListenerAdapter = new MessageListenerAdapter(messageSubscriber);
        // Messages on the refresh topic reach the subscriber through the adapter; the container
        // connects when the context starts.
        container.addMessageListener(messageListenerAdapter, topic);
        return container;
    }

    @Bean("refreshingStrategyRedisPublisher")
    public MessagePublisher refreshingStrategyRedisPublisher(StringRedisTemplate redisTemplate,
                                                           @Qualifier("refreshingStrategyTopic") ChannelTopic topic) {
        // Publishes through StringRedisTemplate, not the JSON RedisTemplate, on the same refresh
        // topic.
        return new RedisMessagePublisher(redisTemplate, topic);
    }

}
