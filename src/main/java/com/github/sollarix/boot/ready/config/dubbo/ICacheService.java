package com.github.sollarix.boot.ready.config.dubbo;

/**
 * 服务端如果启用缓存支持则提供者必须实现本接口
 *
 * @param <T> 缓存实现类，其中与dubbo接口同名的方法会代替原方法被调用
 */
public interface ICacheService<T> {
}
