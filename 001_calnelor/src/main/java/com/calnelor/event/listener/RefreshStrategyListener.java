/*
 * Reacts to strategy cache refresh events by taking the event source as a refresh id and asking
 * the strategy service to refresh its cache. It skips the refresh while that id is still held in a
 * static Guava cache shared by every instance of the listener. The cache keeps each id for five
 * minutes after it is written and holds up to about 1000 ids, so a repeated event within that
 * window does nothing.
 */
package com.calnelor.event.listener;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calnelor.security.strategy.event.RefreshingStrategyCacheEvent;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class RefreshStrategyListener {

    private static final Logger log = LoggerFactory.getLogger(RefreshStrategyListener.class);

    // remembers refresh ids already handled so repeated events are ignored
    private final static LoadingCache<String, Boolean> REFRESH_ID_CACHE =
            CacheBuilder.newBuilder()
                    .maximumSize(1000L)
                    .expireAfterWrite(5, TimeUnit.MINUTES)
                    .build(new CacheLoader<String, Boolean>() {
                        @Override
                        public Boolean load(String key) {
                            return Boolean.TRUE;
                        }
                    });

    private final StrategyService strategyService;

    public RefreshStrategyListener(final StrategyService strategyService) {
        this.strategyService = strategyService;
    }

    @EventListener(id = "refreshStrategyListener", classes = RefreshingStrategyCacheEvent.class)
    public void validListener(final RefreshingStrategyCacheEvent event) {
        // The event source must be a String; a source of any other type fails this cast with a
        // ClassCastException.
        String refreshId = (String) event.getSource();
        log.info("RefreshStrategyListener.onApplicationEvent refreshId: {}", refreshId);

        // The lookup gives null for an id never seen, expired or evicted, and any of these lets
        // the refresh run.
        Boolean cached = REFRESH_ID_CACHE.getIfPresent(refreshId);
        if (cached == null || !cached) {
            // The id is stored before the refresh runs, so if refreshCache throws, the same id is
            // still skipped until its entry expires.
            REFRESH_ID_CACHE.put(refreshId, Boolean.TRUE);

            strategyService.refreshCache();
        }
    }
}
