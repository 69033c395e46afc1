/*
 * Holds process-wide JSON tools and the gzip header bytes that the cache resolver checks before
 * unpacking a stored value.
 */
package com.github.sollarix.boot.ready.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;

public class Const {

    /**
     * Gson 实例。
     */
    public static final Gson GSON = new Gson();
    /**
     * JSON 序列化工具实例。
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * gz 文件的魔数。
     */
    public static final byte[] GZ_PREFIX = new byte[]{31, -117, 8, 0};

    static {
        // 禁用 JSON 化后的日期以时间戳表示
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // 在遇到未知属性的时候不抛出异常
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // 处理 jdk8 的新的日期时间 API
        OBJECT_MAPPER.registerModule(new JavaTimeModule());
    }
}
