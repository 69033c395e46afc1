/*
 * Builds the RedissonClient bean for a Redis cluster when ClusterCondition matches, reading node
 * addresses and an optional codec class from RedisClusterConfigurationProperties.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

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

@Conditional(ClusterCondition.class)
public class RedissonClusterConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RedissonClusterConfiguration.class);
    @Resource
    private RedisClusterConfigurationProperties clusterProperties;

    @Bean
    public RedissonClient redissonClient() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        log.info("redis cluster configuration enabled");
        List<String> nodes = clusterProperties.getNodes()
            .stream()
            .map(v -> "redis://" + v)
            .collect(Collectors.toList());

        // A named codec class is loaded by name and created through its no-argument constructor;
        // it must implement Codec, or the cast throws ClassCastException.
        Codec codec = StringUtil.isNullOrEmpty(clusterProperties.getCodecClass()) ?
            new StringCodec() : (Codec) Class.forName(clusterProperties.getCodecClass()).newInstance();

        Config config = new Config();
        config.setCodec(codec);
        // The array is sized from the original list, which has the same length as the mapped list.
        config.useClusterServers().addNodeAddress(nodes.toArray(new String[clusterProperties.getNodes().size()]));
        return Redisson.create(config);
    }
}
