package com.github.sollarix.boot.ready.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 编码工具
 */
public class CodecUtil {

    /**
     * URL-safe Base64 of the UTF-8 bytes, without padding.
     */
    public static String encodeBase64URLSafeString(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
