package com.github.sollarix.boot.ready.config.dubbo;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;
import com.github.sollarix.boot.ready.config.redis.redisson.AutoConfigureRedisson;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.dubbo.config.annotation.Service;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Import;

/**
 * dubbo调用链路自定义缓存支持。服务端开启缓存支持时服务实现需要实现
 * {@link ICacheService} 接口，缓存实现中与dubbo接口同名的方法会代替原方法被调用。
 * <strong>
 * 注意，需要classpath中存在{@link Service}
 * </strong>
 * <pre>
 *     public class ITestServiceCacheImpl implements ITestServiceCache {
 *
 *         @Override
 *         public UserDTO cacheTest0(String uid) {
 *             // 此处需要用到uid参数以区分不同uid的用户信息。
 *             return null;
 *         }
 *     }
 * </pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(DubboCacheFilter.class)
@ConditionalOnClass(Service.class)
@AutoConfigureRedisson
@AutoConfigureAfter(AppConfigurationProperties.class)
@Documented
public @interface AutoConfigureDubboCacheProxy {
}
