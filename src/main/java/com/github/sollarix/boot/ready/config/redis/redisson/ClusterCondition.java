/*
 * Spring Boot condition that matches only when properties under spring.redis.cluster bind to
 * RedisClusterConfigurationProperties, and so decides whether RedissonClusterConfiguration is
 * applied.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

class ClusterCondition extends SpringBootCondition {

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The Binder reads the environment directly, so this works before any properties bean
        // exists; isBound is true once some property under the prefix binds.
        BindResult<RedisClusterConfigurationProperties> clusterBind = Binder.get(context.getEnvironment()).bind("spring.redis.cluster", RedisClusterConfigurationProperties.class);
        if (clusterBind.isBound()) {
            return ConditionOutcome.match();
        } else {
            // This message is shown in the Spring Boot condition evaluation report.
            return ConditionOutcome.noMatch("cluster config not provided for redis");
        }
    }

}
