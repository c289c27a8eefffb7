/*
 * Drives the global cache endpoints through MockMvc against the real CacheManager and Redis. The
 * tests show that clearing one named cache leaves the others alone, and that clearing all removes
 * uc: keys even of caches this process never opened while keeping unrelated keys. They also show
 * that an unauthenticated delete is refused and that the v2 statistics count can be read. Keys get
 * unique names, and the tests delete the keys they create, so repeated runs against a shared Redis
 * do not interfere.
 */
package com.calnelor.conf;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class CacheAndStatisticsTest {

    private static final String URL = "/api/global/cache";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private CacheManager cacheManager;
    @Autowired
    private Environment environment;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void cachesAreClearedByNameAndAll() throws Exception {
        // A second cache whose name only extends the first shows that clearing by name matches the
        // exact name, not a prefix.
        String name = ConfTestSupport.unique("confCache");
        Cache cache = cacheManager.getCache(name);
        cache.put("k", "v");
        Cache other = cacheManager.getCache(name + "Other");
        other.put("k", "v");

        mvc.perform(ConfTestSupport.signedIn(get(URL + "/" + name + "/clear"), environment))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1"));
        assertThat(cache.get("k")).isNull();
        // Still filled after the named clear; it serves as the target of the clear-all step.
        assertThat(other.get("k")).isNotNull();

        // a cache that this process has not opened (e.g. filled before a restart), and a key of no cache
        String unopened = "uc:" + ConfTestSupport.unique("confUnopened") + ":k";
        String unrelated = ConfTestSupport.unique("confUnrelated");
        redis.opsForValue().set(unopened, "v");
        redis.opsForValue().set(unrelated, "v");
        mvc.perform(ConfTestSupport.signedIn(get(URL + "/all/clear"), environment)).andExpect(status().isOk());
        // The all-clear empties caches the manager had opened as well.
        assertThat(other.get("k")).isNull();
        assertThat(redis.hasKey(unopened)).isFalse();
        // delete returning true proves the key survived the clear-all, and it also removes the key
        // from Redis.
        assertThat(redis.delete(unrelated)).isTrue();
    }

    @Test
    void anAnonymousCallerDeletesNoKey() throws Exception {
        String key = ConfTestSupport.unique("confKept");
        redis.opsForValue().set(key, "v");
        // The request carries no token, so 401 is expected before any deletion happens.
        mvc.perform(get(URL + "/del").param("key", key)).andExpect(status().isUnauthorized());
        // true here means the key was still present, and the call cleans it up.
        assertThat(redis.delete(key)).isTrue();
    }

    @Test
    void versionTwoStatisticsAreRead() throws Exception {
        // Only the status is checked, not the body.
        mvc.perform(get("/api/global/statistics/v2/count")).andExpect(status().isOk());
    }
}
