/*
 * Annotation that, placed on a configuration class, imports the application properties bean
 * together with both the cluster and the standalone Redisson configuration classes, and registers
 * the Redis and Redis cluster property types for binding, so a single annotation brings in the
 * whole Redis client setup.
 */
package com.github.sollarix.boot.ready.config.redis.redission;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;
import com.github.sollarix.boot.ready.config.redis.redisson.RedisClusterConfigurationProperties;
import com.github.sollarix.boot.ready.config.redis.redisson.RedisConfigurationProperties;
import com.github.sollarix.boot.ready.config.redis.redisson.RedissonClusterConfiguration;
import com.github.sollarix.boot.ready.config.redis.redisson.RedissonStandaloneConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * Auto configuration of enabling redission of spring boot.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({
    // AppConfigurationProperties is imported here as a bean and is also named in
    // @AutoConfigureAfter below.
    AppConfigurationProperties.class,
    RedissonClusterConfiguration.class,
    RedissonStandaloneConfiguration.class
})
@EnableConfigurationProperties(value = {
        RedisConfigurationProperties.class,
        RedisClusterConfigurationProperties.class})
@AutoConfigureAfter({AppConfigurationProperties.class})
@Documented
public @interface AutoConfigureRedission {
}
