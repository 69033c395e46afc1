/*
 * Binds the app.websocket properties: the idle timeout used by WsSessionManager, allowed origins,
 * and the handler entries WebSocketConfig turns into endpoints.
 */
package com.github.sollarix.boot.ready.config.websocket;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * webSocket配置
 *
 */
@ConfigurationProperties(prefix = "app.websocket")
@Data
public class WebSocketConfigurationProperties {

    /**
     * 连接最大空闲时长（毫秒），默认1分钟
     */
    private long maxIdle = 60000L;

    /**
     * ws allowed origins
     */
    private List<String> allowedOrigins;
    private List<WsHandlerConfig> handlers;

    /**
     * One entry maps a handler class, instantiated through its no-arg constructor, to its endpoint
     * paths.
     */
    @Data
    public static class WsHandlerConfig {
        /**
         * web socket端点处理器
         */
        private Class<MessageHandler> handlerClass;

        /**
         * web socket端点路径
         */
        private List<String> endpoints;
    }
}
