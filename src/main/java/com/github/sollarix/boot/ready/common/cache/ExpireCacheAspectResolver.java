/*
 * Deletes Redis cache entries around an annotated method call. When the condition holds, every key
 * expression is evaluated against the arguments. Those keys are then deleted before the call,
 * after it, or both, as expireAround says. Subclasses supply the connection factory; one
 * connection is borrowed per call and released in finally.
 */
package com.github.sollarix.boot.ready.common.cache;

import com.github.sollarix.boot.ready.common.util.ExpressionParserUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisConnectionUtils;

public abstract class ExpireCacheAspectResolver implements CacheAspectResolver<ExpireCache> {

    private static final Logger log = LoggerFactory.getLogger(ExpireCacheAspectResolver.class);

    @Override
    @Around("@annotation(expireCache)")
    public Object resolve(ProceedingJoinPoint joinPoint, ExpireCache expireCache) throws Throwable {

        boolean enable = ExpressionParserUtil.parse(expireCache.condition(),
                "a", joinPoint.getArgs(), Boolean.class);
        if (!enable) {
            return joinPoint.proceed();
        }

        // An empty key array lets the call pass through without touching Redis.
        if (null == expireCache.key() || expireCache.key().length == 0) {
            log.debug("no key expression available");
            return joinPoint.proceed();
        }

        byte[][] keys = new byte[expireCache.key().length][];

        for (int i = 0; i < expireCache.key().length; i++) {
            String k = expireCache.key()[i];
            String key = ExpressionParserUtil.parse(k, "a",
                    joinPoint.getArgs(), String.class);
            if (log.isDebugEnabled()) {
                log.debug("expiring cache key: {}", key);
            }
            keys[i] = key.getBytes();
        }

        // Taken only after all keys are evaluated, so an expression failure throws before any
        // connection is borrowed or the method runs.
        RedisConnection redisConnection = RedisConnectionUtils.getConnection(redisConnectionFactory());
        try {
            if (expireCache.expireAround() == ExpireAround.BEFORE
                    || expireCache.expireAround() == ExpireAround.BOTH) {
                redisConnection.del(keys);
            }
            Object ret = joinPoint.proceed();
            // If the method throws, this delete is skipped, so AFTER alone leaves the entries in
            // place when the call fails.
            if (expireCache.expireAround() == ExpireAround.AFTER
                    || expireCache.expireAround() == ExpireAround.BOTH) {
                redisConnection.del(keys);
            }
            return ret;
        } finally {
            RedisConnectionUtils.releaseConnection(redisConnection, redisConnectionFactory(), false);
        }
    }
}
