/*
 * Contract for sending a scene's SMS to one phone number with arguments, returning a SendStatus.
 */
package com.github.sollarix.boot.ready.config.authenticator.sms;

import com.github.sollarix.boot.ready.config.authenticator.SendStatus;

import java.util.Map;

/**
 * 短信发送接口.
 *
 */
public interface SmsProvider {
    SendStatus send(String sceneId, String tel, Map<String, Object> args) throws Exception;
}
