/*
 * Aspect contract for cache advice; implementors supply the Redis connection factory that each
 * call borrows a connection from.
 */
package com.github.sollarix.boot.ready.common.cache;

import com.github.sollarix.boot.ready.common.AspectResolver;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public interface CacheAspectResolver<T> extends AspectResolver<T> {

    RedisConnectionFactory redisConnectionFactory();
}
