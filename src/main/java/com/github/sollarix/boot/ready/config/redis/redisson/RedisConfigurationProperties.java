/*
 * Holds Redis connection settings bound from the spring.redis prefix, with Lombok generating the
 * accessors.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.redis")
@Data
public class RedisConfigurationProperties {

    private String host = "localhost";

    private int port = 6379;

    /**
     * Unset, the index stays 0, the int default.
     */
    private int database;

    private String password;

    private String codecClass;
}
