/*
 * Meta-annotation that, placed on a configuration class, imports both Redisson client
 * configurations and enables binding of the app, standalone and cluster Redis property classes.
 * Each imported configuration is guarded by its own condition, so which RedissonClient bean gets
 * built depends on which property prefix binds in the environment.
 */
package com.github.sollarix.boot.ready.config.redis.redisson;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
    // Guarded by ClusterCondition, which needs spring.redis.cluster properties; the standalone one
    // below needs spring.redis.
    RedissonClusterConfiguration.class,
    RedissonStandaloneConfiguration.class
})
@EnableConfigurationProperties(
    {
        AppConfigurationProperties.class,
        RedisConfigurationProperties.class,
        RedisClusterConfigurationProperties.class
    }
)
@AutoConfigureAfter({AppConfigurationProperties.class})
public @interface AutoConfigureRedisson {

}
