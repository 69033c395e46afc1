/*
 * Registers two beans when the Google authenticator library is on the classpath: a
 * GoogleAuthenticator with default settings and a GoogleAuthenticatorUtil. The util gets that
 * authenticator through its @Resource field, not through a constructor argument.
 */
package com.github.sollarix.boot.ready.config.authenticator.googleauthenticator;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 提供google验证器支持
 */
@ConditionalOnClass(GoogleAuthenticatorKey.class)
@Configuration
public class GoogleAuthenticatorConfiguration {

    /**
     * @return google验证器工具
     */
    @Bean
    public GoogleAuthenticator googleAuthenticator() {
        return new GoogleAuthenticator();
    }

    /**
     * @return google验证器工具类
     */
    @Bean
    public GoogleAuthenticatorUtil googleAuthenticatorUtil() {
        // The instance is created with new here, and Spring fills its authenticator field
        // afterwards through injection.
        return new GoogleAuthenticatorUtil();
    }

}
