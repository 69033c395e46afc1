package com.github.sollarix.boot.ready.config.authenticator.googleauthenticator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google验证使用的凭证
 * <p>
 * key must be stored to verify later codes. The QR image is a 300x300 JPEG, in plain Base64
 * without a data-URI prefix.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GoogleAuthenticatorUserCredentials {

    private static final Logger log = LoggerFactory.getLogger(GoogleAuthenticatorUserCredentials.class);

    /**
     * 用户的密钥，用来去验证的
     */
    private String key;

    /**
     * 带签发者信息的密钥二维码（Base64编码），用来登记
     */
    private String qrCodeBase64;
}
