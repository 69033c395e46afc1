package com.github.sollarix.boot.ready.config.websocket;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

/**
 * Web Socket 会话管理器
 *
 */
@Component
public class WsSessionManager {

    private static final Logger log = LoggerFactory.getLogger(WsSessionManager.class);

    /**
     * Static, so every instance shares one table keyed by uid. Each uid holds at most one session.
     */
    private static final Map<String, SessionWrapper> sessionMap = new ConcurrentHashMap<>();

    /**
     * A single thread, so idle checks never overlap. One per manager, shut down with it.
     */
    private final ScheduledExecutorService wsCheckerService = Executors.newSingleThreadScheduledExecutor();

    @Resource
    private WebSocketConfigurationProperties props;


    /**
     * Closes and removes sessions whose last message is older than maxIdle. Example: with maxIdle
     * 60000, a check 61000 ms after the last message closes the session. Checks run every 30 s, so
     * a session can stay idle for up to about 90 s.
     */
    private class WsChecker implements Runnable {

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("checking websocket connections, current connection count: {}", sessionMap.size());
            }

            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, SessionWrapper>> iterator = sessionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SessionWrapper> entry = iterator.next();
                SessionWrapper wrapper = entry.getValue();
                if (now - wrapper.lastMessageTimestamp > props.getMaxIdle()) {
                    if (log.isDebugEnabled()) {
                        log.info("connection {} has been inactive for more than {}ms, closing...", entry.getKey(), props.getMaxIdle());
                    }
                    try {
                        wrapper.session.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    } finally {
                        // The entry is removed even if close fails, so a broken session is not
                        // retried on every pass; a session registered meanwhile for the uid stays.
                        sessionMap.remove(entry.getKey(), wrapper);
                    }
                }
            }
        }
    }

    @PostConstruct
    public void startChecker() {
        // A maxIdle of zero or less disables idle closing entirely.
        if(props.getMaxIdle() <= 0) {
            return;
        }
        log.debug("start websocket connection idle checker");
        // The first check runs 5 s after startup, then every 30 s.
        wsCheckerService.scheduleAtFixedRate(
                new WsChecker(),
                5000L,
                30000L,
                TimeUnit.MILLISECONDS
        );
    }

    @PreDestroy
    public void stopChecker() {
        wsCheckerService.shutdownNow();
    }

    /**
     * A new session for an existing uid closes and replaces the previous one. The previous entry
     * is removed before close, so a failing close neither keeps it nor stops the registration.
     */
    public void register(String key, WebSocketSession session) throws IOException {
        SessionWrapper wrapper = sessionMap.remove(key);
        if(null != wrapper) {
            try {
                wrapper.session.close();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }

        // A session that closed in the meantime is not stored.
        if (session.isOpen()) {
            if (log.isDebugEnabled()) {
                log.debug("register new session: {}", key);
            }
            // A session put for the same uid in the meantime is removed before it is closed, so
            // its close callback finds no entry, and the put is tried again.
            while (null != (wrapper = sessionMap.putIfAbsent(key, SessionWrapper.of(session)))) {
                sessionMap.remove(key, wrapper);
                wrapper.session.close();
            }
        }
    }

    /**
     * 注销会话
     *
     * @param key 会话id
     * @throws IOException
     */
    public void deregister(String key) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("deregister session: {}", key);
        }
        SessionWrapper wrapper = sessionMap.get(key);
        if(null == wrapper) {
            return;
        }
        // The entry is removed before close, so it is gone even if close throws.
        sessionMap.remove(key);
        wrapper.session.close();
    }

    /**
     * 获取会话
     *
     * @param key 会话id
     * @return 会话
     */
    public WebSocketSession get(String key) {
        SessionWrapper wrapper = sessionMap.get(key);
        if(null == wrapper) {
            return null;
        }
        return wrapper.session;
    }

    /**
     * 更新会话
     *
     * @param key
     */
    public void updateSession(String key) {
        SessionWrapper wrapper = sessionMap.get(key);
        if(null != wrapper) {
            // Unknown uids are ignored.
            wrapper.lastMessageTimestamp = System.currentTimeMillis();
        }
    }

    public Map<String, SessionWrapper> getAllSessions() {
        // Returns a snapshot copy. Later changes to the live table are not reflected.
        return new ImmutableMap.Builder<String, SessionWrapper>().putAll(sessionMap).build();
    }

    public int getSessionSize() {
        return sessionMap.size();
    }

    @lombok.Data
    public static final class SessionWrapper {

        private WebSocketSession session;
        /**
         * Epoch milliseconds, set at creation and refreshed on each text message.
         */
        private volatile long lastMessageTimestamp;

        private SessionWrapper(WebSocketSession session) {
            this.session = session;
            this.lastMessageTimestamp = System.currentTimeMillis();
        }

        public static SessionWrapper of(WebSocketSession session) {
            return new SessionWrapper(session);
        }

    }
}
