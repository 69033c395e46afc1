package com.github.sollarix.boot.ready.config;

import com.github.sollarix.boot.ready.config.websocket.MessageHandler;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds settings under app.websocket; maxIdle defaults to 1000 * 60 = 60000 ms, one minute, while
 * the lists stay null unless configured.
 */
@Data
@ConfigurationProperties(prefix = "app.websocket")
public class WebSocketConfigurationProperties {

    /**
     * Max idle in milliseconds before the connection closed.
     */
    private long maxIdle = 1000 * 60;

    /**
     * The allowed origins to make web socket connection.
     */
    private List<String> allowedOrigins;

    /**
     * Websocket handlers.
     */
    private List<WsHandlerConfig> handlers;

    /**
     * One entry per handler: the handler class paired with the endpoints it serves.
     */
    @Data
    public static class WsHandlerConfig {

        /**
         * Handler class to use.
         */
        private Class<MessageHandler> handlerClass;

        /**
         * WebSocket endpoints to access.
         */
        private List<String> endpoints;
    }
}
