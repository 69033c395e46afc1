/*
 * The outcome of a captcha send: delivered, failed or refused by the rate limiter.
 */
package com.github.sollarix.boot.ready.config.authenticator;

/**
 * 验证码发送结果
 */
public enum SendStatus {

    /**
     * 发送成功
     */
    SUCCESS,

    /**
     * 发送失败
     */
    FAILED,

    /**
     * 触发限流
     */
    TRIGGER_LIMITATION,
    ;
}
