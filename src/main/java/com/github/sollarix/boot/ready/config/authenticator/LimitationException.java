/*
 * Unchecked exception carrying only a message; limited captcha sends throw it when no client IP is
 * given.
 */
package com.github.sollarix.boot.ready.config.authenticator;

/**
 * 验证码发送限流异常
 */
public class LimitationException extends RuntimeException {

    public LimitationException(String message) {
        super(message);
    }
}
