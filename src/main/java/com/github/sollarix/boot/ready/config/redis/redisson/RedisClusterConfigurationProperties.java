/*
 * Cluster settings bound from spring.redis.cluster; Lombok @Data generates the getters and
 * setters.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.redis.cluster")
@Data
public class RedisClusterConfigurationProperties {
    /**
     * list of cluster nodes, eg:
     * <p>
     * 1. 127.0.0.1:6379
     * <p>
     * 2. localhost:6380
     * ...
     */
    private List<String> nodes;
    /**
     * Fully qualified name of a Codec class; null or empty means RedissonClusterConfiguration uses
     * StringCodec.
     */
    private String codecClass;
}
