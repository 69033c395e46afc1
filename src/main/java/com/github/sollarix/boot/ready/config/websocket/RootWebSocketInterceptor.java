/*
 * Authenticates the WebSocket handshake by looking up the MessageHandler for the request path and
 * calling its checkAuth; a non-empty uid is stored under USER_ID_KEY in the handshake attributes,
 * where ProxiedWebSocketHandler reads it later, and a null or empty one rejects the connection.
 */
package com.github.sollarix.boot.ready.config.websocket;

import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * @desc Web Socket 根拦截器
 *
 *
 */
@Component
public class RootWebSocketInterceptor implements HandshakeInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RootWebSocketInterceptor.class);

    /**
     * Attribute key read back by ProxiedWebSocketHandler; a checkAuth implementation writing into
     * attributes must not use it, since the uid overwrites it.
     */
    public static final String USER_ID_KEY = "__USER_ID_KEY__";
    /**
     * The same map WebSocketConfig passes to ProxiedWebSocketHandler, keyed by trimmed endpoint
     * path.
     */
    public final Map<String, MessageHandler> messageHandlerMap;

    RootWebSocketInterceptor(Map<String, MessageHandler> messageHandlerMap) {
        this.messageHandlerMap = messageHandlerMap;
    }

    @Override
    public boolean beforeHandshake(final ServerHttpRequest request,
                                   final ServerHttpResponse response,
                                   final WebSocketHandler wsHandler,
                                   final Map<String, Object> attributes) {


        String endpoint = request.getURI().getPath();
        MessageHandler messageHandler = messageHandlerMap.get(endpoint);
        if(null == messageHandler) {
            throw new IllegalStateException("No message handler for websocket endpoint: \"" + endpoint + "\"");
        }

        // check auth
        String uid;
        // checkAuth also receives the attributes map, so it can add its own entries before the uid
        // is stored.
        if (StringUtil.isNullOrEmpty(uid = messageHandler.checkAuth(request, wsHandler, attributes))) {
            if (log.isDebugEnabled()) {
                log.debug("websocket connection is rejected by server due to checkAuth failed: return uid is empty");
            }
            // Returning false makes Spring refuse the upgrade, so the handler never sees this
            // connection.
            return false;
        }

        attributes.put(USER_ID_KEY, uid);
        if (log.isDebugEnabled()) {
            log.debug("websocket connection handshake succeed for client id: {}", uid);
        }
        return true;
    }

    @Override
    public void afterHandshake(final ServerHttpRequest request,
                               final ServerHttpResponse response,
                               final WebSocketHandler wsHandler, final Exception e) {
        // Only the message is logged, without the stack trace.
        if (null != e) {
            log.error(e.getMessage());
        }
    }
}
