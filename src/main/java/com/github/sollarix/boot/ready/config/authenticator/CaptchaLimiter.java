package com.github.sollarix.boot.ready.config.authenticator;

public interface CaptchaLimiter {

    /**
     * 验证码发送限流检查
     *
     * @param limiter 限流配置器名
     * @param account   账户信息
     * @param clientIP 接口调用方IP
     * @return 是否通过
     * @throws LimitationException 异常
     */
    default boolean limitCheck(String limiter, String account, String clientIP) throws LimitationException {
        // The default lets every request through; only implementations that override this actually
        // limit.
        return true;
    }
}
