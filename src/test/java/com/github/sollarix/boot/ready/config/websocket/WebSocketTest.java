package com.github.sollarix.boot.ready.config.websocket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The nested class is named in its binary form, with $ between WebSocketTest and Echo.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "app.websocket.handlers[0].handler-class=com.github.sollarix.boot.ready.config.websocket.WebSocketTest$Echo",
        "app.websocket.handlers[0].endpoints[0]=/ws",
        "app.websocket.allowed-origins[0]=http://good.test"})
class WebSocketTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @AutoConfigureWebsocket
    static class App {
    }

    public static class Echo implements MessageHandler {
        @Override
        public String checkAuth(ServerHttpRequest request, WebSocketHandler wsHandler, Map<String, Object> attributes) {
            // Returns null when the query has no uid, and the test without a uid expects that case
            // to refuse the handshake.
            return UriComponentsBuilder.fromUri(request.getURI()).build().getQueryParams().getFirst("uid");
        }

        @Override
        public void handleTextMessage(WebSocketSession session, TextMessage message, String uid) throws Exception {
            // For uid u1 and payload "hi", this sends back "u1:hi".
            session.sendMessage(new TextMessage(uid + ":" + message.getPayload()));
        }
    }

    static class Client extends TextWebSocketHandler {
        /**
         * Messages are added on the client's receiving thread, so a blocking queue lets the test
         * wait for them with a timeout.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            received.add(message.getPayload());
        }
    }

    @LocalServerPort
    int port;

    @Autowired
    WsSessionManager manager;

    // The Origin header is set explicitly because the server checks it against allowed-origins. A
    // refused handshake surfaces from get() as an ExecutionException, and a handshake that does
    // not finish within 5 seconds ends in a timeout.
    private WebSocketSession connect(Client client, String query, String origin) throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.setOrigin(origin);
        return new StandardWebSocketClient().doHandshake(client, headers,
                URI.create("ws://127.0.0.1:" + port + "/ws" + query)).get(5, TimeUnit.SECONDS);
    }

    // Polls up to 50 times at 100 ms, about 5 seconds, because registration and removal happen
    // asynchronously after the handshake or close. The final assertion fails if the condition
    // still does not hold.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void handshakeWithoutUidIsRefused() {
        // The empty query carries no uid.
        assertThatThrownBy(() -> connect(new Client(), "", "http://good.test")).isInstanceOf(ExecutionException.class);
    }

    @Test
    void handshakeFromAnotherOriginIsRefused() {
        // The uid is valid, so only the origin causes this refusal.
        assertThatThrownBy(() -> connect(new Client(), "?uid=o1", "http://evil.test")).isInstanceOf(ExecutionException.class);
    }

    @Test
    void messagesReachTheHandlerWithTheUid() throws Exception {
        Client client = new Client();
        WebSocketSession session = connect(client, "?uid=u1", "http://good.test");
        // Waits for registration before sending, so the message is handled under the uid.
        await(() -> manager.get("u1") != null);
        session.sendMessage(new TextMessage("hi"));
        assertThat(client.received.poll(5, TimeUnit.SECONDS)).isEqualTo("u1:hi");
        session.close();
        // Closing the session is expected to remove it from the manager.
        await(() -> manager.get("u1") == null);
    }

    @Test
    void secondConnectionReplacesTheFirst() throws Exception {
        WebSocketSession first = connect(new Client(), "?uid=u2", "http://good.test");
        await(() -> manager.get("u2") != null);
        // Keeps the first registered session so it can be compared by reference after the
        // reconnect.
        WebSocketSession registered = manager.get("u2");
        Client client = new Client();
        WebSocketSession second = connect(client, "?uid=u2", "http://good.test");
        // The server is expected to close the older connection for the same uid.
        await(() -> !first.isOpen());
        // The != is a reference check, so this proves the manager now holds a different session
        // object.
        await(() -> manager.get("u2") != null && manager.get("u2") != registered);
        second.sendMessage(new TextMessage("again"));
        assertThat(client.received.poll(5, TimeUnit.SECONDS)).isEqualTo("u2:again");
        assertThat(manager.get("u2").isOpen()).isTrue();
    }
}
