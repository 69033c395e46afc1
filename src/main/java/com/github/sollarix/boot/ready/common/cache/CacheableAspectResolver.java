/*
 * Caches a method's JSON result in Redis under a key evaluated from its arguments. Once
 * beforeCondition passes, a hit is deserialized into the method's generic return type, and is
 * gunzipped first when compression is on and the bytes start with Const.GZ_PREFIX. A miss runs the
 * method and stores a non-null result that passes afterCondition, gzipped above the size threshold
 * and with the TTL applied. Subclasses supply the connection factory; one connection is borrowed
 * per call and released in finally.
 */
package com.github.sollarix.boot.ready.common.cache;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.sollarix.boot.ready.common.Const;
import com.github.sollarix.boot.ready.common.util.ArchiveUtil;
import com.github.sollarix.boot.ready.common.util.ExpressionParserUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.google.common.primitives.Bytes;

import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.types.Expiration;

public abstract class CacheableAspectResolver implements CacheAspectResolver<Cacheable> {

    private static Logger log = LoggerFactory.getLogger(CacheableAspectResolver.class);

    /**
     * This is a default mapper of its own, not Const.OBJECT_MAPPER, so the settings made in
     * Const's static block do not apply to cached values.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    @Around("@annotation(cacheable)")
    public Object resolve(ProceedingJoinPoint joinPoint, Cacheable cacheable) throws Throwable {

        // The arguments are passed under the name a; when the condition is false the method runs
        // with no key evaluation, cache read or cache write.
        boolean before = ExpressionParserUtil.parse(cacheable.beforeCondition(),
                "a", joinPoint.getArgs(), Boolean.class);
        if (!before) {
            return joinPoint.proceed();
        }

        // Checked only after beforeCondition passes; with the default empty key, every call whose
        // condition is true throws here before the method runs.
        if (StringUtil.isNullOrEmptyTrimed(cacheable.key())) {
            throw new IllegalArgumentException("key expression cannot be empty");
        }

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // Cached bytes are deserialized into the method's declared return type, with its type
        // arguments, so a List<User> comes back holding User elements.
        JavaType returnType = mapper.getTypeFactory().constructType(methodSignature.getMethod().getGenericReturnType());

        RedisConnection redisConnection = RedisConnectionUtils.getConnection(redisConnectionFactory());
        try {
            byte[] key = ExpressionParserUtil.parse(cacheable.key(), "a", joinPoint.getArgs(), String.class).getBytes();

            byte[] cachedResult = redisConnection.get(key);
            if (null != cachedResult) {
                if (log.isDebugEnabled()) {
                    log.debug("fetch result from cache: {}", new String(key));
                }
                // Entries below the threshold were stored plain and are read as is. Gzipped
                // entries written earlier are read raw if compressMinSize is later set to 0.
                if (cacheable.compressMinSize() > 0L && cachedResult.length >= Const.GZ_PREFIX.length
                        && Bytes.indexOf(cachedResult, Const.GZ_PREFIX) == 0) {
                    byte[] unGzRet = ArchiveUtil.unGz(cachedResult);
                    return mapper.readValue(unGzRet, returnType);
                }
                return mapper.readValue(cachedResult, returnType);
            }
            Object ret = joinPoint.proceed();
            // Null is never stored, so a method that returns null runs again on every call.
            if (null == ret) {
                if (log.isDebugEnabled()) {
                    log.debug("null result will not cache: {}", new String(key));
                }
                return null;
            }

            // cache data only when the configured condition is met.
            boolean after = ExpressionParserUtil.parse(cacheable.afterCondition(),
                    "r", ret, Boolean.class);
            if (!after) {
                return ret;
            }

            if (log.isDebugEnabled()) {
                log.debug("cache result data: {}", new String(key));
            }
            byte[] encoded = mapper.writeValueAsBytes(ret);
            // Example: with compressMinSize 1024, a 300-byte JSON value is stored plain and a
            // 5000-byte one is gzipped.
            if (cacheable.compressMinSize() > 0L
                    && encoded.length >= cacheable.compressMinSize()) {
                encoded = ArchiveUtil.gz(encoded);
            }
            // For example, a ttl of 60000 expires the entry after one minute; upsert writes
            // whether or not the key already exists.
            if (cacheable.ttl() > 0) {
                redisConnection.set(key, encoded, Expiration.from(cacheable.ttl(), TimeUnit.MILLISECONDS),
                        RedisStringCommands.SetOption.upsert());
            } else {
                redisConnection.set(key, encoded);
            }
            return ret;

        } finally {
            RedisConnectionUtils.releaseConnection(redisConnection,
                    redisConnectionFactory(), false);
        }
    }
}
