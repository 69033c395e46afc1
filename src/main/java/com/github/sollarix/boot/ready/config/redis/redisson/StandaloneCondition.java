/*
 * Spring Boot condition that matches only when properties under spring.redis bind to
 * RedisConfigurationProperties, and so decides whether RedissonStandaloneConfiguration is applied.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

class StandaloneCondition extends SpringBootCondition {

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The Binder reads the environment directly, before any properties bean exists; isBound is
        // true once some property under spring.redis binds to the class.
        BindResult<RedisConfigurationProperties> standaloneBind = Binder.get(context.getEnvironment()).bind("spring.redis", RedisConfigurationProperties.class);
        if (standaloneBind.isBound()) {
            return ConditionOutcome.match();
        } else {
            // This message is shown in the Spring Boot condition evaluation report.
            return ConditionOutcome.noMatch("standalone config are not provided for redis");
        }
    }

}
