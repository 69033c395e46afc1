/*
 * Reads the classpath Lua script lua/captcha_request_pre_check.lua and exposes its text as a
 * String bean named "captchaRequestPreCheck". EmailCaptchaUtil evaluates that script through
 * Redisson for its rate-limit check.
 */
package com.github.sollarix.boot.ready.config.authenticator;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scripting.support.ResourceScriptSource;

@Configuration
public class CaptchaRedisLuaConfiguration {

    /**
     * 验证码发送前的合法性限流检测
     */
    @Qualifier("captchaRequestPreCheck")
    @Bean
    public String captchaRequestPreCheck() throws IOException {
        // The script is read once, when the bean is created. A missing resource throws
        // IOException, and bean creation fails.
        return new ResourceScriptSource(new ClassPathResource("lua/captcha_request_pre_check.lua")).getScriptAsString();
    }
}
