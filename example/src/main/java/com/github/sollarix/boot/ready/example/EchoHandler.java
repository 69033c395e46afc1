/*
 * Plugs a user check and a text echo into the websocket support. checkAuth reads the user from the
 * handshake request's query string, and handleTextMessage receives a uid and replies on the same
 * session.
 */
package com.github.sollarix.boot.ready.example;

import com.github.sollarix.boot.ready.config.websocket.MessageHandler;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Accepts a connection that names its user in ?uid=…, and echoes each text message.
 */
public class EchoHandler implements MessageHandler {

    @Override
    public String checkAuth(ServerHttpRequest request, WebSocketHandler wsHandler, Map<String, Object> attributes) {
        // Returns the first uid query parameter, or null when the URI carries none.
        return UriComponentsBuilder.fromUri(request.getURI()).build().getQueryParams().getFirst("uid");
    }

    @Override
    public void handleTextMessage(WebSocketSession session, TextMessage message, String uid) throws Exception {
        // Prefixes the payload with the uid, so "hi" from uid 7 comes back as "7: hi" on the
        // sending session.
        session.sendMessage(new TextMessage(uid + ": " + message.getPayload()));
    }
}
