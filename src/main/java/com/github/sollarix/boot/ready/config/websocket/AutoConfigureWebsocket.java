/*
 * Annotation for a configuration class that turns on the WebSocket setup by importing its
 * configuration and session manager and binding the app.websocket properties.
 */
package com.github.sollarix.boot.ready.config.websocket;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * 自动 web socket 组件注册注解
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
        // WebSocketConfig injects the session manager and properties imported and enabled
        // alongside it.
        WebSocketConfig.class,
        WsSessionManager.class
})
@EnableConfigurationProperties(WebSocketConfigurationProperties.class)
public @interface AutoConfigureWebsocket {
}
