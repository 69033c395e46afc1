/*
 * Routes text frames from every configured endpoint to the MessageHandler mapped to the session's
 * URI path, and keeps WsSessionManager in step with the session: register on open, refresh the
 * idle timestamp on each message, deregister on close. The uid comes from the session attributes,
 * where RootWebSocketInterceptor stored it during the handshake.
 */
package com.github.sollarix.boot.ready.config.websocket;

import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 代理的websocket处理器
 *
 */
public class ProxiedWebSocketHandler extends TextWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(ProxiedWebSocketHandler.class);

    private final WsSessionManager wsSessionManager;
    private final Map<String, MessageHandler> messageHandlerMap;

    ProxiedWebSocketHandler(WsSessionManager wsSessionManager, Map<String, MessageHandler> messageHandlerMap) {
        this.wsSessionManager = wsSessionManager;
        this.messageHandlerMap = messageHandlerMap;
    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) throws Exception {
        // Spring copies the handshake attributes into the session, so this is the uid returned by
        // checkAuth.
        String uid = (String) session.getAttributes().get(RootWebSocketInterceptor.USER_ID_KEY);
        if(!StringUtil.isNullOrEmpty(uid)) {
            wsSessionManager.register(uid, session);
        }
        else {
            // Without a uid the session cannot be tracked, so it is closed and an exception
            // thrown.
            if(session.isOpen()) {
                session.close();
            }
            throw new RuntimeException("invalid websocket session: no valid uid");
        }
    }

    @Override
    protected void handleTextMessage(final WebSocketSession session, final TextMessage message) throws Exception {
        // get user id from attributes
        String uid = (String) session.getAttributes().get(RootWebSocketInterceptor.USER_ID_KEY);
        // The path excludes the query string, so "/ws/chat?token=1" looks up "/ws/chat".
        String endpoint = session.getUri().getPath();

        MessageHandler messageHandler = messageHandlerMap.get(endpoint);
        if(null == messageHandler) {
            throw new IllegalStateException("No message handler for websocket endpoint: \"" + endpoint + "\"");
        }
        // Refreshing before delegating keeps an active connection from being closed by the idle
        // checker.
        wsSessionManager.updateSession(uid);
        messageHandler.handleTextMessage(session, message, uid);
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) throws Exception {
        String uid = (String) session.getAttributes().get(RootWebSocketInterceptor.USER_ID_KEY);
        if(!StringUtil.isNullOrEmpty(uid)) {
            if (log.isDebugEnabled()) {
                log.debug("client disconnected: {}", uid);
            }
            // Sessions without a uid were never registered, so nothing is deregistered for them.
            wsSessionManager.deregister(uid);
        }
    }
}
