package com.github.sollarix.boot.ready.config.redis.redisson;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.sollarix.boot.ready.config.redis.redission.AutoConfigureRedission;

import io.lettuce.core.RedisClient;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RedissonTest {

    @AutoConfigureRedisson
    static class Current {
    }

    @AutoConfigureRedission
    static class Older {
    }

    private final ApplicationContextRunner standalone = new ApplicationContextRunner()
            .withPropertyValues("spring.redis.host=127.0.0.1", "spring.redis.port=6379", "spring.redis.database=3");

    /**
     * A fresh random key per test instance keeps tests and runs from reading each other's values.
     */
    private final String key = UUID.randomUUID().toString();

    /**
     * Reads the key as a plain string over a separate Lettuce connection; the database index in
     * the URI must match spring.redis.database, 3 here, and the client is shut down even if the
     * read fails.
     */
    private String readRaw(String uri) {
        RedisClient raw = RedisClient.create(uri);
        try {
            return raw.connect().sync().get(key);
        } finally {
            raw.shutdown();
        }
    }

    @Test
    void standaloneClientUsesHostPortAndDatabase() {
        standalone.withUserConfiguration(Current.class).run(ctx -> {
            ctx.getBean(RedissonClient.class).getBucket(key).set("v");
            // The raw read equals v only if the value was stored in database 3 under the same key,
            // as plain text.
            assertThat(readRaw("redis://127.0.0.1:6379/3")).isEqualTo("v");
        });
    }

    @Test
    void olderAnnotationGivesTheSameClient() {
        // AutoConfigureRedission must give a client that writes the same way.
        standalone.withUserConfiguration(Older.class).run(ctx -> {
            ctx.getBean(RedissonClient.class).getBucket(key).set("old");
            assertThat(readRaw("redis://127.0.0.1:6379/3")).isEqualTo("old");
        });
    }

    @Test
    void codecClassIsHonoured() {
        standalone.withUserConfiguration(Current.class)
                .withPropertyValues("spring.redis.codec-class=org.redisson.codec.JsonJacksonCodec")
                .run(ctx -> assertThat(ctx.getBean(RedissonClient.class).getConfig().getCodec())
                        .isInstanceOf(JsonJacksonCodec.class));
    }

    @Test
    void clusterClientFromNodes() {
        // No standalone host properties are set here, so only the cluster nodes describe the
        // servers.
        new ApplicationContextRunner().withUserConfiguration(Current.class)
                .withPropertyValues("spring.redis.cluster.nodes=127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002")
                .run(ctx -> {
                    RedissonClient client = ctx.getBean(RedissonClient.class);
                    assertThat(client.getConfig().isClusterConfig()).isTrue();
                    for (int i = 0; i < 10; i++) {
                        client.getBucket(key + i).set("c" + i);
                    }
                    for (int i = 0; i < 10; i++) {
                        assertThat(client.getBucket(key + i).get()).isEqualTo("c" + i);
                    }
                });
    }
}
