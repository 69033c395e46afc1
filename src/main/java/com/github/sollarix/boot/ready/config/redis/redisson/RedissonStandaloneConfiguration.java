/*
 * Builds the RedissonClient bean for a single Redis server when StandaloneCondition matches,
 * taking host, port, database, password and an optional codec class from
 * RedisConfigurationProperties.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import com.github.sollarix.boot.ready.common.util.StringUtil;

import javax.annotation.Resource;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;

@Conditional(StandaloneCondition.class)
public class RedissonStandaloneConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RedissonStandaloneConfiguration.class);

    @Resource
    private RedisConfigurationProperties redisConfigurationProperties;

    @Bean
    public RedissonClient redissonClient() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        log.info("redis standalone configuration enabled");
        // Null or empty codecClass falls back to StringCodec; otherwise the class is loaded by
        // name and created through its no-argument constructor, and must implement Codec.
        Codec codec = StringUtil.isNullOrEmpty(redisConfigurationProperties.getCodecClass()) ?
            new StringCodec() : (Codec) Class.forName(redisConfigurationProperties.getCodecClass()).newInstance();

        Config config = new Config();
        config.setCodec(codec);
        config.useSingleServer()
            .setAddress(String.format("redis://%s:%d",
                redisConfigurationProperties.getHost(),
                redisConfigurationProperties.getPort()))
            .setDatabase(redisConfigurationProperties.getDatabase())
            .setPassword(redisConfigurationProperties.getPassword());

        return Redisson.create(config);
    }
}
