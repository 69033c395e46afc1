/*
 * Provider-side Dubbo filter that can answer a call from a companion cache bean instead of the
 * real service. It resolves the interface class and its Spring beans, takes the first bean
 * declaring an ICacheService type argument, and calls that argument's bean through the same-named
 * method, wrapping its return value as the result; in every other case the call proceeds to the
 * real invoker. Loaded classes and found cache beans are kept in static maps keyed by interface
 * name.
 */
package com.github.sollarix.boot.ready.config.dubbo;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ReflectionUtils;

@ConditionalOnClass(Filter.class)
@Configuration
@Activate(group = "provider", order = -110000)
public class DubboCacheFilter implements Filter, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DubboCacheFilter.class);

    /**
     * Static so that every instance of the filter, including ones not created by Spring, sees the
     * context handed to the Spring-managed bean; while it is null the filter only passes calls
     * through.
     */
    private static ApplicationContext applicationContext;

    private static final String ATTACHMENT_PARAM_NAME = "interface";

    private static final Map<String, Class> interfaceClassCacheMap = new ConcurrentHashMap<>();

    /**
     * Holds only found cache beans: when an interface has none, nothing is stored and the bean
     * scan repeats on every call.
     */
    private static final Map<String, Object> cacheServiceBeanMap = new ConcurrentHashMap<>();

    @SneakyThrows
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (null == applicationContext) {
            if (log.isDebugEnabled()) {
                log.debug("dubbo cache proxy not active because this filter is not configured correctly," +
                        " maybe you should import it explicitly using @Import.");
            }
            return invoker.invoke(invocation);
        }
        // The service name is preferred; the "interface" attachment is the fallback when it is
        // null.
        String interfaceClassName = Optional.ofNullable(invocation.getServiceName())
                .orElse(invocation.getAttachment(ATTACHMENT_PARAM_NAME));
        if (StringUtil.isNullOrEmpty(interfaceClassName)) {
            throw new IllegalStateException("cannot get dubbo service name");
        }
        // A Class.forName failure surfaces as ClassNotFoundException through @SneakyThrows rather
        // than falling back to the real invoker.
        Map beansOfType = applicationContext.getBeansOfType(getInterfaceClass(interfaceClassName));
        if (CollectionUtil.isNullOrEmpty(beansOfType)) {
            log.error("dubbo service not found: {}", interfaceClassName);
            return invoker.invoke(invocation);
        }
        Object cacheService = getCacheServiceImpl(beansOfType, interfaceClassName);
        if (null == cacheService) {
            return invoker.invoke(invocation);
        }
        // 在缓存实现中查找与被调用方法同名的方法
        Method cacheMethod = null;
        // Matching is by name only, so with overloaded methods the first one found is used
        // whatever its parameter types, and the call's arguments must fit it.
        for (Method declaredMethod : ReflectionUtils.getDeclaredMethods(cacheService.getClass())) {
            if (Objects.equals(declaredMethod.getName(), invocation.getMethodName())) {
                cacheMethod = declaredMethod;
                break;
            }
        }
        if (null == cacheMethod) {
            if (log.isDebugEnabled()) {
                log.debug("cache method \"{}\" not implemented for class: {}",
                        invocation.getMethodName(), cacheService.getClass().getName());
            }
            return invoker.invoke(invocation);
        }
        Object res = ReflectionUtils.invokeMethod(cacheMethod, cacheService, invocation.getArguments());
        // The real invoker is not called on this path; the cache method's return value, null
        // included, is wrapped as the call's result.
        return AsyncRpcResult.newDefaultAsyncResult(res, invocation);
    }

    private Object getCacheServiceImpl(Map beans, String interfaceClassName) {
        Object cacheServiceImpl = cacheServiceBeanMap.get(interfaceClassName);
        if (null != cacheServiceImpl) {
            return cacheServiceImpl;
        }
        // Example: a bean of class UserServiceImpl implementing
        // ICacheService<UserServiceCacheImpl> passes the filter, and the UserServiceCacheImpl bean
        // is then fetched as the cache implementation.
        Object serviceImpl = beans.values()
                .stream()
                .filter(v -> null != getGenericCacheClass(v))
                .findFirst().orElse(null);
        if (null == serviceImpl) {
            return null;
        }
        Class genericCacheClass = getGenericCacheClass(serviceImpl);
        cacheServiceImpl = applicationContext.getBean(genericCacheClass);
        cacheServiceBeanMap.put(interfaceClassName, cacheServiceImpl);
        return cacheServiceImpl;
    }

    private Class getInterfaceClass(String interfaceClassName) throws ClassNotFoundException {
        Class cachedClass = interfaceClassCacheMap.get(interfaceClassName);
        if (null != cachedClass) {
            return cachedClass;
        }
        Class<?> loadedClass = Class.forName(interfaceClassName);
        interfaceClassCacheMap.put(interfaceClassName, loadedClass);
        return loadedClass;
    }


    /**
     * Returns null when the bean's class does not resolve a type argument for ICacheService, which
     * is how beans without a cache companion are skipped.
     */
    private Class getGenericCacheClass(Object bean) {
        return GenericTypeResolver.resolveTypeArgument(bean.getClass(), ICacheService.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        DubboCacheFilter.applicationContext = applicationContext;
    }
}
