/*
 * Wraps the injected GoogleAuthenticator for TOTP enrolment and checking. createUserCredentials
 * creates a new secret and builds an otpauth URL that carries the issuer and account name. It
 * renders that URL as a QR image and returns the secret together with the image as Base64 JPEG
 * bytes. The caller keeps the secret and later passes it to generate or checkCode.
 */
package com.github.sollarix.boot.ready.config.authenticator.googleauthenticator;

import cn.hutool.core.codec.Base64;
import cn.hutool.extra.qrcode.QrCodeUtil;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * google验证相关工具类
 */
@Configuration
public class GoogleAuthenticatorUtil {

    private static final Logger log = LoggerFactory.getLogger(GoogleAuthenticatorUtil.class);

    @Resource
    private GoogleAuthenticator googleAuthenticator;


    /**
     * 创建用户密钥凭证
     * @param issuer 签发者
     * @param accountName 账户名
     * @return 生成的用户凭证
     */
    public GoogleAuthenticatorUserCredentials createUserCredentials(String issuer, String accountName) throws IOException {
        // Each call creates a new random secret, so calling it twice for the same account gives
        // two different keys.
        GoogleAuthenticatorKey key = googleAuthenticator.createCredentials();
        String qr = GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(issuer, accountName, key);
        // The QR code is rendered at 300 by 300 pixels and written as JPEG. If ImageIO fails to
        // write, the method throws IOException.
        BufferedImage qrImage = QrCodeUtil.generate(qr, 300, 300);
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        ImageIO.write(qrImage, "jpg", ops);
        String encode = Base64.encode(ops.toByteArray());
        return GoogleAuthenticatorUserCredentials.builder()
                .key(key.getKey())
                .qrCodeBase64(encode)
                .build();
    }

    /**
     * 生成验证码
     *
     * @param key 密钥
     * @return 验证码
     */
    public int generate(String key) {
        // Returns the code for the current time window, computed from the given secret.
        return this.googleAuthenticator.getTotpPassword(key);
    }

    /**
     * 校验验证码
     *
     * @param key  密钥
     * @param code 验证码
     * @return 是否通过
     */
    public boolean checkCode(String key, int code) {
        // Returns true when the code matches the secret, judged by the authenticator's own
        // time-window settings.
        return this.googleAuthenticator.authorize(key, code);
    }

}
