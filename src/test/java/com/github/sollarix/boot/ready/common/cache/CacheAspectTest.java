/*
 * Runs the Redis-backed caching aspects against the Redis connection from Spring Boot's
 * auto-configuration. Two aspect subclasses supply the connection factory, and the Users bean
 * carries @Cacheable and @ExpireCache methods that count their own calls. Each test instance has a
 * random id, so keys from earlier runs do not interfere, and reset clears the static counter and
 * name before each test. Tests change Users.name between calls to tell a cached result (old name,
 * no new call) from a fresh one.
 */
package com.github.sollarix.boot.ready.common.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.sollarix.boot.ready.common.Const;
import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.aspectj.lang.annotation.Aspect;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.context.annotation.Import;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class CacheAspectTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({UserCache.class, UserCacheExpiry.class, Users.class})
    static class App {
    }

    @Aspect
    static class UserCache extends CacheableAspectResolver {
        @Autowired
        RedisConnectionFactory factory;

        @Override
        public RedisConnectionFactory redisConnectionFactory() {
            return factory;
        }
    }

    @Aspect
    static class UserCacheExpiry extends ExpireCacheAspectResolver {
        @Autowired
        RedisConnectionFactory factory;

        @Override
        public RedisConnectionFactory redisConnectionFactory() {
            return factory;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class User {
        private String id;
        private String name;
    }

    static class Users {
        /**
         * Static, so the tests can read it through the class whatever instance handles the call;
         * reset zeroes it before each test.
         */
        static final AtomicInteger calls = new AtomicInteger();
        static String name;

        /**
         * The key is Spring EL over the argument array, so find("42") caches under user:42; ttl
         * 60000 shows as 50 to 60 seconds left in readsThroughAndExpires.
         */
        @Cacheable(key = "'user:' + a[0]", ttl = 60000)
        public User find(String id) {
            calls.incrementAndGet();
            return new User(id, name);
        }

        /**
         * No ttl here; the test reads the cached list back and needs its element to come back as a
         * User.
         */
        @Cacheable(key = "'list:' + a[0]")
        public List<User> list(String id) {
            calls.incrementAndGet();
            return Collections.singletonList(new User(id, name));
        }

        /**
         * beforeCondition a[1] bypasses the cache when the flag is false; afterCondition sees the
         * result as r and does not store one named "skip".
         */
        @Cacheable(key = "'cond:' + a[0]", beforeCondition = "a[1]", afterCondition = "r.name != 'skip'")
        public User conditional(String id, boolean cache) {
            calls.incrementAndGet();
            return new User(id, name);
        }

        /**
         * Returns null so the test can show that nothing is stored for a null result.
         */
        @Cacheable(key = "'null:' + a[0]")
        public User nothing(String id) {
            calls.incrementAndGet();
            return null;
        }

        /**
         * With compressMinSize 1024, a 2048-character name makes the stored entry large enough to
         * be gzipped.
         */
        @Cacheable(key = "'big:' + a[0]", compressMinSize = 1024)
        public User big(String id) {
            calls.incrementAndGet();
            return new User(id, name);
        }

        /**
         * No key expression, so calling it fails with IllegalArgumentException.
         */
        @Cacheable
        public User noKey(String id) {
            return null;
        }

        /**
         * Expires both keys before the call unless the second argument is "keep", so the method's
         * own hasKey shows whether the deletion already happened.
         */
        @ExpireCache(key = {"'user:' + a[0]", "'big:' + a[0]"}, condition = "a[1] != 'keep'", expireAround = ExpireAround.BEFORE)
        public boolean evictBefore(String id, String mode) {
            return users.hasKey("user:" + id);
        }

        /**
         * Default timing deletes after the call, so hasKey inside the method still sees the key.
         */
        @ExpireCache(key = "'user:' + a[0]")
        public boolean evictAfter(String id) {
            return users.hasKey("user:" + id);
        }

        /**
         * BOTH deletes around the call, so the key the method writes is gone once the call
         * returns.
         */
        @ExpireCache(key = "'user:' + a[0]", expireAround = ExpireAround.BOTH)
        public void evictBoth(String id) {
            users.opsForValue().set("user:" + id, "{}");
        }

        /**
         * The evict methods use this template to look at Redis from inside the call.
         */
        @Autowired
        StringRedisTemplate users;
    }

    @Autowired
    Users users;

    @Autowired
    StringRedisTemplate redis;

    /**
     * A new UUID per test instance keeps keys apart across tests and reruns.
     */
    private final String id = UUID.randomUUID().toString();

    @BeforeEach
    void reset() {
        Users.calls.set(0);
        Users.name = "tom";
    }

    @Test
    void readsThroughAndExpires() {
        assertThat(users.find(id)).isEqualTo(new User(id, "tom"));
        // The second call still returns "tom", so it came from Redis and not from the method.
        Users.name = "changed";
        assertThat(users.find(id)).isEqualTo(new User(id, "tom"));
        assertThat(Users.calls).hasValue(1);
        // getExpire reports seconds, so the 60000 ttl shows as at most 60.
        assertThat(redis.getExpire("user:" + id)).isBetween(50L, 60L);
    }

    @Test
    void cachedListComesBackWithItsElementType() {
        // The first call fills the cache; the second is read back and must deserialize to User for
        // getName to work.
        users.list(id);
        assertThat(users.list(id).get(0).getName()).isEqualTo("tom");
        assertThat(Users.calls).hasValue(1);
    }

    @Test
    void conditionsDecideWhatIsCached() {
        // Flag false fails beforeCondition, so nothing is cached.
        users.conditional(id, false);
        assertThat(redis.hasKey("cond:" + id)).isFalse();
        // The flag is true but the result's name is "skip", so afterCondition keeps it out.
        Users.name = "skip";
        users.conditional(id, true);
        assertThat(redis.hasKey("cond:" + id)).isFalse();
        Users.name = "tom";
        // The first of these two calls stores the entry and the second reads it, giving 3 calls in
        // all rather than 4.
        users.conditional(id, true);
        users.conditional(id, true);
        assertThat(Users.calls).hasValue(3);
    }

    @Test
    void nullIsNotCached() {
        // Both calls run the method because the null result is not written.
        users.nothing(id);
        users.nothing(id);
        assertThat(Users.calls).hasValue(2);
        assertThat(redis.hasKey("null:" + id)).isFalse();
    }

    @Test
    void largePayloadIsGzipped() {
        // 2048 x characters make the serialized user larger than compressMinSize.
        Users.name = Strings.repeat("x", 2048);
        users.big(id);
        byte[] stored = redis.execute((RedisCallback<byte[]>) c -> c.get(("big:" + id).getBytes()));
        // The raw stored bytes start with Const.GZ_PREFIX, the marker that ArchiveUtil.gz output
        // begins with.
        assertThat(Bytes.indexOf(stored, Const.GZ_PREFIX)).isZero();
        // Reading back decompresses to the full name without a second call.
        assertThat(users.big(id).getName()).hasSize(2048);
        assertThat(Users.calls).hasValue(1);
    }

    @Test
    void emptyKeyIsRejected() {
        assertThatThrownBy(() -> users.noKey(id)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void expiresKeysAroundTheCall() {
        // Seeds the key directly; "keep" leaves it for the method to see, while "go" deletes it
        // before the call.
        redis.opsForValue().set("user:" + id, "{}");
        assertThat(users.evictBefore(id, "keep")).isTrue();
        assertThat(users.evictBefore(id, "go")).isFalse();

        redis.opsForValue().set("user:" + id, "{}");
        // The method still sees the key, and only afterwards is it removed.
        assertThat(users.evictAfter(id)).isTrue();
        assertThat(redis.hasKey("user:" + id)).isFalse();

        // No seed is needed, because the method writes the key itself and the after-call deletion
        // removes it.
        users.evictBoth(id);
        assertThat(redis.hasKey("user:" + id)).isFalse();
    }
}
