package com.github.sollarix.boot.ready.config.swagger;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Import;

/**
 * Auto configuration of enabling swagger UI.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({AppConfigurationProperties.class, SwaggerConfig.class})
@AutoConfigureAfter({AppConfigurationProperties.class})
@Documented
public @interface AutoConfigureSwaggerUI {
}
