/*
 * Entry point for sending SMS captchas. send looks up the scene's config, can run a Redis-side
 * rate limit keyed by phone number and client IP, and then hands the call to the provider class
 * named in that config. Providers are resolved once per class name and cached in a static map. The
 * limit check runs the Lua script from the captchaRequestPreCheck string bean through Redisson.
 */
package com.github.sollarix.boot.ready.config.authenticator.sms;

import cn.hutool.extra.spring.SpringUtil;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.github.sollarix.boot.ready.config.authenticator.CaptchaConfigurationProperties;
import com.github.sollarix.boot.ready.config.authenticator.CaptchaLimiter;
import com.github.sollarix.boot.ready.config.authenticator.LimitationException;
import com.github.sollarix.boot.ready.config.authenticator.SendStatus;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SmsUtil implements SmsProvider, CaptchaLimiter {

    @Resource
    private CaptchaConfigurationProperties config;

    @Resource
    private RedissonClient redissonClient;

    @Resource
    @Qualifier("captchaRequestPreCheck")
    private String captchaRequestPreCheck;

    /**
     * Cache of provider instances keyed by fully qualified class name. It is public and static, so
     * entries put here from elsewhere are used as they are.
     */
    public static final Map<String, SmsProvider> providers = new ConcurrentHashMap<>();

    @Override
    public SendStatus send(String sceneId, String tel, Map<String, Object> args) throws Exception {
        CaptchaConfigurationProperties.SmsCaptchaConfig sceneConfig = config.getSmsCaptchaConfig(sceneId);
        if(log.isDebugEnabled()) log.debug("使用限流配置: {}", sceneConfig);

        // Limiting happens only when the scene names a limiter. In that case the caller must put
        // the client IP under "__CLIENT_IP__" in args, or a LimitationException is thrown before
        // anything is sent.
        if(!StringUtil.isNullOrEmpty(sceneConfig.getLimiter())) {
            if(log.isDebugEnabled()) log.debug("执行限流检测: {}", sceneConfig.getLimiter());
            String clientIP = (String) args.get("__CLIENT_IP__");
            if(StringUtil.isNullOrEmpty(clientIP)) {
                throw new LimitationException("无法执行限流检测: 没有提供客户端IP");
            }
            boolean pass = limitCheck(sceneConfig.getLimiter(), tel, clientIP);
            // A rejected check returns a status instead of throwing, and no provider is called.
            if (!pass) {
                return SendStatus.TRIGGER_LIMITATION;
            }
        }
        SmsProvider provider = getProvider(sceneConfig.getProviderClass());
        // The same args map, including the client IP entry, is passed on to the provider.
        return provider.send(sceneId, tel, args);
    }

    @Override
    public boolean limitCheck(String limiter, String account, String clientIP) throws LimitationException {
        Map<String, CaptchaConfigurationProperties.CaptchaLimiterProperties> limiterMap = config.getLimiter();
        // A missing limiter section or an unknown limiter name is a configuration error, so it
        // throws IllegalArgumentException rather than LimitationException.
        if(CollectionUtil.isNullOrEmpty(limiterMap)) {
            throw new IllegalArgumentException("未定义验证码限流配置, 请检查您的配置!");
        }
        CaptchaConfigurationProperties.CaptchaLimiterProperties limiterConfig = limiterMap.get(limiter);
        if(null == limiterConfig) {
            throw new IllegalArgumentException("未找到限流配置: " + limiter);
        }
        // The Lua script runs atomically in Redis. The braces make "{captcha_pre_check}" a hash
        // tag, so it maps to a fixed Redis Cluster slot. The account, IP, period, capacity and
        // cool time go in as the script's ARGV, as plain text; the KEYS list stays empty.
        Object code = redissonClient.getScript(StringCodec.INSTANCE).
                eval("{captcha_pre_check}", RScript.Mode.READ_WRITE,
                        captchaRequestPreCheck, RScript.ReturnType.INTEGER, ImmutableList.of(),
                                account,
                                clientIP,
                                limiterConfig.getPeriod(),
                                limiterConfig.getCapacity(),
                                limiterConfig.getCoolTime());
        // Only a result of 1 counts as a pass. With the INTEGER return type the value arrives as a
        // Long, so 0, any other number or null makes send report TRIGGER_LIMITATION.
        return Objects.equals(code, 1L);
    }
    private SmsProvider getProvider(String providerClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if(StringUtil.isNullOrEmpty(providerClass)) {
            throw new IllegalArgumentException("无法发送短信: 未提供provider");
        }
        SmsProvider smsProvider = providers.get(providerClass);
        // Double-checked lookup: the read outside the lock keeps the common path fast, and the
        // second read inside synchronized stops two threads from creating two instances for one
        // class name.
        if(null == smsProvider) {
            synchronized (this) {
                smsProvider = providers.get(providerClass);
                if(null == smsProvider) {
                    // An unknown name throws ClassNotFoundException, and a class that does not
                    // implement SmsProvider fails with ClassCastException at the cast.
                    Class<?> aClass = Class.forName(providerClass);

                    // A Spring bean of that class is preferred; the no-arg constructor is used
                    // only if there is no such bean.
                    smsProvider = (SmsProvider) SpringUtil.getBeanFactory().getBeanProvider(aClass).getIfAvailable();
                    if(null == smsProvider) {
                        smsProvider = (SmsProvider) aClass.newInstance();
                    }

                    providers.put(providerClass, smsProvider);
                }
            }
        }
        return smsProvider;
    }
}
