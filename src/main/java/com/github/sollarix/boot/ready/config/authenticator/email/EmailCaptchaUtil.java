/*
 * Sends templated captcha emails for each scene, with an optional Redis rate limit. sendEmail
 * looks up the scene's template config. If that config names a limiter, it calls limitCheck with
 * the recipient address and the client IP taken from args. limitCheck resolves the limiter's
 * period, capacity and cool time from CaptchaConfigurationProperties and runs the injected Lua
 * script. After that, the args fill {name} placeholders in the subject and body, and the mail goes
 * out through an authenticated SMTP account built from the config. The bean is registered only
 * when hutool's MailAccount and javax.mail's Address are on the classpath.
 */
package com.github.sollarix.boot.ready.config.authenticator.email;

import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.github.sollarix.boot.ready.config.authenticator.CaptchaConfigurationProperties;
import com.github.sollarix.boot.ready.config.authenticator.CaptchaLimiter;
import com.github.sollarix.boot.ready.config.authenticator.LimitationException;
import com.github.sollarix.boot.ready.config.authenticator.SendStatus;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.mail.Address;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@ConditionalOnClass({MailAccount.class, Address.class})
@Component
public class EmailCaptchaUtil implements CaptchaLimiter {

    private static final Logger log = LoggerFactory.getLogger(EmailCaptchaUtil.class);

    @Resource
    private CaptchaConfigurationProperties captchaConfigProperties;

    @Resource
    private RedissonClient redissonClient;

    @Qualifier("captchaRequestPreCheck")
    @Resource
    private String captchaRequestPreCheck;

    // Returns TRIGGER_LIMITATION when the limiter refuses, and SUCCESS once the mail is sent.
    // Exceptions from the config lookup, the limiter or MailUtil are not caught, so this method
    // never returns FAILED.
    public SendStatus sendEmail(String sceneId, String toEmailAccount, Map<String, String> args) {
        // 找到验证码配置
        CaptchaConfigurationProperties.EmailTemplateConfig emailCaptchaTemplateConfig
                = captchaConfigProperties.getEmailCaptchaConfig(sceneId);
        if (log.isDebugEnabled()) {
            log.debug("使用限流配置: {}", emailCaptchaTemplateConfig);
        }
        // Limiting is chosen per scene. A null or empty limiter name skips the check entirely.
        if (!StringUtil.isNullOrEmpty(emailCaptchaTemplateConfig.getLimiter())) {
            if (log.isDebugEnabled()) {
                log.debug("执行限流检测: {}", emailCaptchaTemplateConfig.getLimiter());
            }
            // The client IP is required only when a limiter is set. On this path, args is read
            // before any null check, so it must not be null.
            String clientIP = args.get("__CLIENT_IP__");
            if (StringUtil.isNullOrEmpty(clientIP)) {
                throw new LimitationException("无法执行限流检测: 没有提供客户端IP");
            }
            // A false result returns at once, and no mail is sent.
            boolean pass = limitCheck(emailCaptchaTemplateConfig.getLimiter(), toEmailAccount, clientIP);
            if (!pass) {
                return SendStatus.TRIGGER_LIMITATION;
            }
        }
        // 使用配置信息发送邮件
        CaptchaConfigurationProperties.EmailAccount emailAccount = emailCaptchaTemplateConfig._getAccount();
        MailAccount account = new MailAccount();
        account.setHost(emailAccount.getHost());
        account.setPort(emailAccount.getPort());
        // Authentication is always switched on. The host, port, sender and credentials come from
        // the scene's account config.
        account.setAuth(true);
        account.setFrom(emailAccount.getFrom());
        account.setUser(emailAccount.getUser());
        account.setPass(emailAccount.getPass());

        String content = emailCaptchaTemplateConfig.getTemplate();
        String subject = emailCaptchaTemplateConfig.getSubject();

        // 模板替换
        if (!CollectionUtil.isNullOrEmpty(args)) {
            for (Map.Entry<String, String> entry : args.entrySet()) {
                // The reserved client-IP entry only feeds the limiter and is never put into the
                // subject or body.
                if (Objects.equals(entry.getKey(), "__CLIENT_IP__")) {
                    continue;
                }
                // Each key k replaces every literal {k}. For example, args {code=4821} turn "Your
                // code is {code}" into "Your code is 4821". A placeholder with no matching key
                // stays as written.
                String varName = String.format("{%s}", entry.getKey());
                content = content.replace(varName, entry.getValue());
                subject = subject.replace(varName, entry.getValue());
            }
        }

        // 发送验证码邮件
        MailUtil.send(account, toEmailAccount, subject, content, true, new File[0]);

        return SendStatus.SUCCESS;
    }

    @Override
    public boolean limitCheck(String limiter, String account, String clientIP) throws LimitationException {
        Map<String, CaptchaConfigurationProperties.CaptchaLimiterProperties> limiterMap = captchaConfigProperties.getLimiter();
        if (CollectionUtil.isNullOrEmpty(limiterMap)) {
            throw new IllegalArgumentException("未定义验证码限流配置, 请检查您的配置!");
        }
        CaptchaConfigurationProperties.CaptchaLimiterProperties limiterConfig = limiterMap.get(limiter);
        if (limiterConfig == null) {
            throw new IllegalArgumentException("未找到限流配置: " + limiter);
        }
        // The first argument only chooses the Redis node that runs the script. The KEYS list is
        // empty; the five values after it reach the script as ARGV, as plain text, in this order.
        Object code = this.redissonClient.getScript(StringCodec.INSTANCE).eval("{captcha_pre_check}",
                RScript.Mode.READ_WRITE, captchaRequestPreCheck, RScript.ReturnType.INTEGER,
                ImmutableList.of(), account, clientIP, limiterConfig.getPeriod(),
                        limiterConfig.getCapacity(), limiterConfig.getCoolTime()
        );
        // Only a script result of 1 counts as a pass, so 0 or any other value means the request is
        // limited. The INTEGER return type comes back as a Long, which is why the comparison uses
        // 1L.
        return Objects.equals(code, 1L);
    }


}
