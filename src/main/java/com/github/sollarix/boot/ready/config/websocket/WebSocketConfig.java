/*
 * Builds one endpoint-to-MessageHandler map from app.websocket.handlers and registers a single
 * ProxiedWebSocketHandler for all endpoints, with RootWebSocketInterceptor sharing the same map
 * for handshake checks. Handler instances are created by reflection, so they are not Spring beans
 * and get no injection. Startup fails when no handlers are configured or an endpoint repeats.
 */
package com.github.sollarix.boot.ready.config.websocket;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * web socket初始化配置类
 *
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketConfig.class);

    @Resource
    private WsSessionManager wsSessionManager;

    @Resource
    private WebSocketConfigurationProperties props;

    /**
     * SneakyThrows lets the checked exceptions of newInstance escape this method, which cannot
     * declare them.
     */
    @Override
    @lombok.SneakyThrows
    public void registerWebSocketHandlers(final WebSocketHandlerRegistry registry) {
        List<WebSocketConfigurationProperties.WsHandlerConfig> handlers = props.getHandlers();
        if(CollectionUtil.isNullOrEmpty(handlers)) {
            throw new IllegalArgumentException("no websocket handlers configured");
        }
        // Written only here at startup, then read concurrently by the interceptor and the handler.
        final Map<String, MessageHandler> messageHandlerMap = new ConcurrentHashMap<>();
        List<String> list = new ArrayList<>();
        for(WebSocketConfigurationProperties.WsHandlerConfig handler: handlers) {
            // Needs an accessible no-arg constructor; one instance serves all endpoints of this
            // entry.
            MessageHandler messageHandler = handler.getHandlerClass().newInstance();
            // Empty entries are dropped and the rest trimmed, so " /chat " registers as "/chat".
            List<String> validEndpoints = handler.getEndpoints()
                    .stream()
                    .filter(v -> !StringUtil.isNullOrEmpty(v))
                    .map(StringUtil::trimSafe)
                    .collect(Collectors.toList());
            list.addAll(validEndpoints);
            for(String validEndpoint: validEndpoints) {
                // Duplicates are checked after trimming and across entries, so "/chat" in two
                // entries, or "/chat" and " /chat" in one, fails startup.
                if(messageHandlerMap.containsKey(validEndpoint)) {
                    throw new IllegalArgumentException("duplicated websocket endpoint \"" + validEndpoint + "\"");
                }
                messageHandlerMap.put(validEndpoint, messageHandler);
                log.info("register endpoint for message handler: {}", validEndpoint);
            }
        }
        WebSocketHandlerRegistration registration = registry.addHandler(new ProxiedWebSocketHandler(wsSessionManager, messageHandlerMap),
                list.toArray(new String[0]));

        registration = registration.addInterceptors(new RootWebSocketInterceptor(messageHandlerMap));
        // Without allowedOrigins the registration keeps Spring's default origin policy.
        if(!CollectionUtil.isNullOrEmpty(props.getAllowedOrigins())) {
            registration.setAllowedOrigins(props.getAllowedOrigins().toArray(new String[0]));
        }
    }
}
