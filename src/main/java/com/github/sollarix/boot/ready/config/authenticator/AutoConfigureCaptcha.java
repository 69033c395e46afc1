/*
 * A meta-annotation that, placed on a configuration class, imports the captcha beans: the Lua
 * script string, the image captcha producer, the Google authenticator, the email and SMS senders,
 * and hutool's SpringUtil. It also applies @AutoConfigureRedisson, because the email limiter runs
 * its script through a RedissonClient, and it enables binding of CaptchaConfigurationProperties.
 */
package com.github.sollarix.boot.ready.config.authenticator;

import cn.hutool.extra.spring.SpringUtil;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;
import com.github.sollarix.boot.ready.config.authenticator.email.EmailCaptchaUtil;
import com.github.sollarix.boot.ready.config.authenticator.googleauthenticator.GoogleAuthenticatorConfiguration;
import com.github.sollarix.boot.ready.config.authenticator.img.ImageCaptchaProducerConfiguration;
import com.github.sollarix.boot.ready.config.authenticator.sms.SmsUtil;
import com.github.sollarix.boot.ready.config.redis.redisson.AutoConfigureRedisson;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
        // Supplies the "captchaRequestPreCheck" string bean that EmailCaptchaUtil injects by
        // qualifier. Without this import, that field has no bean to inject.
        CaptchaRedisLuaConfiguration.class,
        ImageCaptchaProducerConfiguration.class,
        GoogleAuthenticatorConfiguration.class,
        EmailCaptchaUtil.class,
        SmsUtil.class,
        // SmsUtil looks its provider up through SpringUtil.
        SpringUtil.class
})
@AutoConfigureRedisson
@EnableConfigurationProperties(CaptchaConfigurationProperties.class)
@AutoConfigureAfter(AppConfigurationProperties.class)
public @interface AutoConfigureCaptcha {
}
