package com.github.sollarix.boot.ready.config.lock;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;
import com.github.sollarix.boot.ready.config.redis.redisson.AutoConfigureRedisson;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * 启用分布式锁，通过{@link Lock}或{@link TryLock}开启
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(LockControlAspect.class)
@AutoConfigureRedisson
@EnableConfigurationProperties(AppConfigurationProperties.class)
@AutoConfigureAfter(AppConfigurationProperties.class)
@Documented
public @interface AutoConfigureLock {
}
