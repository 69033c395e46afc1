package com.github.sollarix.boot.ready.config.websocket;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;

/**
 * Web Socket 消息处理器
 *
 */
public interface MessageHandler {

    /**
     * 验证连接合法性，需要返回唯一用户标识，用于指示用户连接是唯一的。
     * @param request   请求对象
     * @param wsHandler     连接后会执行用户自定义的handler
     * @param attributes    请求时的一些属性对象
     * @return  返回的唯一用户标识
     */
    String checkAuth(final ServerHttpRequest request,
                              final WebSocketHandler wsHandler,
                              final Map<String, Object> attributes);

    /**
     * 处理消息
     * @param session   消息发送方的session会话
     * @param message   消息
     * @param uid 发送者ID
     */
    void handleTextMessage(WebSocketSession session, TextMessage message, String uid) throws Exception;
}
