/*
 * Servlet filter that makes sure requests carry a tracking cookie. If the incoming request has no
 * non-empty cookie with the configured name, the filter builds one from a URL-safe Base64 encoding
 * of a random UUID, adds it to the response, and passes a wrapped request down the chain, so
 * downstream code sees the cookie as if the client had sent it. doFilter calls
 * setIfNotContainsSessionCookie, which calls wrapRequest only when it has created a cookie. The
 * cookie name and all cookie attributes come from the injected AppConfigurationProperties.
 */
package com.github.sollarix.boot.ready.config.tracking;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;
import com.github.sollarix.boot.ready.common.util.CodecUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 跟踪id会话，如果客户端请求首次请求会创建一个跟踪的cookie，用于跟踪唯一的用户。
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TrackerFilter implements Filter {

    /**
     * logger.
     */
    private static final Logger log = LoggerFactory.getLogger(TrackerFilter.class);

    /**
     * 全局的配置对象。
     */
    private AppConfigurationProperties appConfigurationProperties;

    /**
     * 构造器的参数。
     *
     * @param appConfigurationProperties 构造器注入
     */
    public TrackerFilter(AppConfigurationProperties appConfigurationProperties) {
        // The properties object is kept and read again on every request, so the cookie name and
        // attributes are looked up per call.
        this.appConfigurationProperties = appConfigurationProperties;
    }


    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // The URI must match exactly; for /favicon.ico the method returns here without calling the
        // rest of the chain and without issuing a cookie.
        if (request.getRequestURI().equals("/favicon.ico")) {
            return;
        }
        // Runs only when debug logging is on; it prints each header name with the value that
        // getHeader returns for it.
        if (log.isDebugEnabled()) {
            log.debug("processing -> {}", request.getRequestURI());
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String s = headerNames.nextElement();
                System.out.println(String.format("%s = %s", s, request.getHeader(s)));
            }
        }
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The chain receives either the original request or the wrapper, together with the
        // original response, which already holds any new cookie.
        filterChain.doFilter(setIfNotContainsSessionCookie(request, response), servletResponse);
    }

    /**
     * 如果请求中没有跟踪cookie，则创建一个并写入响应。
     *
     * @param request  request
     * @param response response
     * @return wrapped request
     */
    private HttpServletRequest setIfNotContainsSessionCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        boolean contains = false;
        String name = appConfigurationProperties.getTracking().getCookieName();
        if (cookies != null) {
            for (Cookie c : cookies) {
                // A cookie with the right name but a null or empty value does not count, so a
                // fresh cookie is issued in that case too.
                if (Objects.equals(name, c.getName()) && !StringUtil.isNullOrEmpty(c.getValue())) {
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            // The 36-character UUID text becomes 48 Base64 characters, which can go into a cookie
            // value without escaping.
            String cv = CodecUtil.encodeBase64URLSafeString(UUID.randomUUID().toString());
            Cookie c = new Cookie(name, cv);
            c.setDomain(appConfigurationProperties.getDomain());
            c.setHttpOnly(appConfigurationProperties.getTracking().isHttpOnly());
            c.setSecure(appConfigurationProperties.getTracking().isSecure());
            c.setMaxAge(appConfigurationProperties.getTracking().getCookieAge());
            c.setPath(appConfigurationProperties.getTracking().getPath());

            if(log.isDebugEnabled()) {
                log.debug("create tracking cookie: {}", cv);
            }
            // The cookie is added before the chain runs, so it is already on the response before
            // any downstream code writes to it.
            response.addCookie(c);
            return wrapRequest(request, c);
        }
        return request;
    }

    /**
     * Anonymous wrapper that makes the tracking cookie appear in getCookies, in the Cookie header,
     * in the header names and in getHeaders, and that reports its value as the requested session
     * id.
     */
    private HttpServletRequestWrapper wrapRequest(HttpServletRequest request, Cookie trackCookie) {
        return new HttpServletRequestWrapper(request) {

            @Override
            public Cookie[] getCookies() {
                Cookie[] old = super.getCookies();
                // When the client sent no cookies (null), the array has length 1; otherwise, for
                // example, two existing cookies give a 3-element array with the tracking cookie
                // last.
                Cookie[] newCookies = new Cookie[null == old ? 1 : old.length + 1];
                if (null != old) {
                    for (int i = 0; i < old.length; i++) {
                        newCookies[i] = old[i];
                    }
                }
                newCookies[newCookies.length - 1] = trackCookie;
                return newCookies;
            }

            @Override
            public String getRequestedSessionId() {
                // Downstream code sees the tracking value as the session id instead of any id the
                // client sent.
                return trackCookie.getValue();
            }

            @Override
            public String getHeader(String name) {
                if (!"Cookie".equalsIgnoreCase(name)) {
                    return super.getHeader(name);
                }
                String header = super.getHeader(name);
                if (StringUtil.isNullOrEmpty(header)) {
                    // With no Cookie header, the result is exactly name=value.
                    return trackCookie.getName() + "=" + trackCookie.getValue();
                } else {
                    return StringUtil.join(header, ";", trackCookie.getName(), "=", trackCookie.getValue());
                }
            }

            @Override
            public Enumeration<String> getHeaderNames() {
                List<String> list = Collections.list(super.getHeaderNames());
                // Cookie is added to the names only when the client sent no Cookie header, because
                // otherwise it is already listed.
                if (null == super.getHeader("Cookie")) {
                    list.add("Cookie");
                }
                return Collections.enumeration(list);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if (!"Cookie".equalsIgnoreCase(name)) {
                    return super.getHeaders(name);
                }
                Enumeration<String> headers = super.getHeaders(name);
                List<String> list = Collections.list(headers);
                boolean c = false;
                for(String s: list){
                    // Only an exact value match suppresses the append; a combined value such as
                    // "a=1; trk=x" does not match, so the pair is still added.
                    if((trackCookie.getName() + "=" + trackCookie.getValue()).equals(s)){
                        c = true;
                        break;
                    }
                }
                if(!c) {
                    list.add(trackCookie.getName() + "=" + trackCookie.getValue());
                }
                return Collections.enumeration(list);
            }

            @Override
            public boolean isRequestedSessionIdValid() {
                // Validity is still judged by the wrapped request, not by the tracking value that
                // getRequestedSessionId returns.
                return super.isRequestedSessionIdValid();
            }
        };
    }
}
