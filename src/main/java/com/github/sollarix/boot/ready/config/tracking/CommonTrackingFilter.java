/*
 * Makes sure every request passed down the filter chain carries a tracking cookie whose name and
 * settings come from the shared configuration object. doFilter casts the request and, when debug
 * logging is on, dumps its headers, then hands it to setIfNotContainsSessionCookie. That method
 * looks for a cookie with the configured name and a non-empty value. If there is none, it adds a
 * freshly generated cookie to the response and wraps the request. Through the wrapper, later
 * filters and handlers see that cookie in the cookie list, the Cookie header and the requested
 * session id.
 */
package com.github.sollarix.boot.ready.config.tracking;

import com.github.sollarix.boot.ready.config.TrackingConfigurationProperties;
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
 * Session filter for common web projects.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CommonTrackingFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(CommonTrackingFilter.class);

    private static final String COOKIE_HEADER_NAME = "Cookie";

    // config
    private TrackingConfigurationProperties trackingConfigurationProperties;

    public CommonTrackingFilter(TrackingConfigurationProperties trackingConfigurationProperties) {
        this.trackingConfigurationProperties = trackingConfigurationProperties;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (request.getRequestURI().equals("/favicon.ico")) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("processing -> {}", request.getRequestURI());

            log.debug("request headers ==>");
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String s = headerNames.nextElement();
                System.out.println(String.format("%s = %s", s, request.getHeader(s)));
            }
            log.debug("<==");
        }

        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The request passed on is either the original or the wrapper built below; the response
        // object is the same one that may have just received the new cookie.
        filterChain.doFilter(setIfNotContainsSessionCookie(request, response), servletResponse);
    }

    private HttpServletRequest setIfNotContainsSessionCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        String name = trackingConfigurationProperties.getCookieName();
        boolean contains = false;
        if (cookies != null) {
            for (Cookie c : cookies) {
                // Objects.equals tolerates a null configured name, and a matching cookie with an
                // empty value counts as missing, so it gets replaced by a new one.
                if (Objects.equals(name, c.getName()) && !StringUtil.isNullOrEmpty(c.getValue())) {
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            // Each new value comes from a random UUID string run through
            // CodecUtil.encodeBase64URLSafeString.
            String cv = CodecUtil.encodeBase64URLSafeString(UUID.randomUUID().toString());
            Cookie c = new Cookie(name, cv);
            c.setHttpOnly(trackingConfigurationProperties.isHttpOnly());
            c.setSecure(trackingConfigurationProperties.isSecure());
            c.setMaxAge(trackingConfigurationProperties.getCookieAge());
            c.setPath(trackingConfigurationProperties.getPath());
            if (log.isDebugEnabled()) {
                log.debug("create tracking cookie: {}", cv);
            }
            response.addCookie(c);
            // Without the wrapper, code further down this same request would not see the cookie
            // until the browser sends it back on its next request.
            return wrapRequest(request, c);
        }
        return request;
    }

    private HttpServletRequestWrapper wrapRequest(HttpServletRequest request, Cookie trackCookie) {
        // Each override that touches cookies reads the captured trackCookie, so all views of the
        // request agree on one name and value.
        return new HttpServletRequestWrapper(request) {
            @Override
            public Cookie[] getCookies() {
                Cookie[] old = super.getCookies();
                // The array is one slot longer than the original; with two incoming cookies it has
                // length 3 and the tracking cookie sits at index 2, and with no cookies it has
                // length 1.
                Cookie[] newCookies = new Cookie[null == old ? 1 : old.length + 1];
                if (null != old) {
                    for (int i = 0; i < old.length; i++) {
                        newCookies[i] = old[i];
                    }
                }
                newCookies[newCookies.length - 1] = trackCookie;
                return newCookies;
            }

            // The session id reported downstream is the tracking cookie value rather than a
            // container session id.
            public String getRequestedSessionId() {
                return trackCookie.getValue();
            }

            @Override
            public String getHeader(String name) {
                if (!COOKIE_HEADER_NAME.equalsIgnoreCase(name)) {
                    return super.getHeader(name);
                }
                String header = super.getHeader(name);
                // With no Cookie header present, the header becomes just the single name=value
                // pair. Otherwise the existing header and the pair are combined through
                // StringUtil.join.
                if (StringUtil.isNullOrEmpty(header)) {
                    return trackCookie.getName() + "=" + trackCookie.getValue();
                }
                return StringUtil.join(header, ";", trackCookie.getName(), "=", trackCookie.getValue());
            }

            @Override
            public Enumeration<String> getHeaderNames() {
                List<String> list = Collections.list(super.getHeaderNames());
                // The name "Cookie" is added only when the original request has no such header, so
                // the list never repeats it.
                if (null == super.getHeader(COOKIE_HEADER_NAME)) {
                    list.add(COOKIE_HEADER_NAME);
                }
                return Collections.enumeration(list);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if (!COOKIE_HEADER_NAME.equalsIgnoreCase(name)) {
                    return super.getHeaders(name);
                }
                Enumeration<String> headers = super.getHeaders(name);
                List<String> list = Collections.list(headers);
                boolean c = false;
                for (String s : list) {
                    // The match is on the exact "name=value" string, so a header line that holds
                    // other cookies as well does not match, and the pair is then added as a
                    // separate value.
                    if ((trackCookie.getName() + "=" + trackCookie.getValue()).equals(s)) {
                        c = true;
                        break;
                    }
                }
                if (!c) {
                    list.add(trackCookie.getName() + "=" + trackCookie.getValue());
                }
                return Collections.enumeration(list);
            }

            @Override
            public boolean isRequestedSessionIdValid() {
                return super.isRequestedSessionIdValid();
            }
        };
    }
}
