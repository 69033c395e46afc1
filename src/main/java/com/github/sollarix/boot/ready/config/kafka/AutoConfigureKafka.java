package com.github.sollarix.boot.ready.config.kafka;

import cn.hutool.extra.spring.SpringUtil;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * 启用kafka
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({KafkaConfiguration.class, SpringUtil.class})
@EnableConfigurationProperties({AppConfigurationProperties.class, KafkaConfigurationProperties.class})
@AutoConfigureAfter(AppConfigurationProperties.class)
@Documented
public @interface AutoConfigureKafka {
}
