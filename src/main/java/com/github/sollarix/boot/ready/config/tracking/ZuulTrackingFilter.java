/*
 * Zuul pre filter that runs on every proxied request, reading the current request and response
 * from the thread's RequestContext. When the request lacks a tracking cookie with the configured
 * name and a non-empty value, it sets a newly generated one on the response. The request itself is
 * not altered, so only the client receives the cookie, starting with this response.
 */
package com.github.sollarix.boot.ready.config.tracking;

import com.github.sollarix.boot.ready.config.TrackingConfigurationProperties;
import com.github.sollarix.boot.ready.common.util.CodecUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Enumeration;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A zuul filter.
 */
public class ZuulTrackingFilter extends ZuulFilter {

    private static final Logger log = LoggerFactory.getLogger(ZuulTrackingFilter.class);
    /**
     * The "pre" type makes Zuul run this filter before the request is routed.
     */
    private static final String FILTER_TYPE = "pre";

    // config
    private TrackingConfigurationProperties trackingConfigurationProperties;

    /**
     * Takes the tracking settings: cookie name, flags, age and path.
     */
    public ZuulTrackingFilter(TrackingConfigurationProperties trackingConfigurationProperties) {
        this.trackingConfigurationProperties = trackingConfigurationProperties;
    }

    @Override
    public String filterType() {
        return FILTER_TYPE;
    }

    @Override
    public int filterOrder() {
        // Order 0 places it relative to the other pre filters, which Zuul runs in ascending order.
        return 0;
    }

    @Override
    public boolean shouldFilter() {
        // Returning true means run executes for every request, with no condition.
        return true;
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        if (log.isDebugEnabled()) {
            log.debug("processing -> {}", request.getRequestURI());
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String s = headerNames.nextElement();
                System.out.println(String.format("%s: %s", s, request.getHeader(s)));
            }
        }

        HttpServletResponse response = ctx.getResponse();
        addIfNotContainsTrackingCookie(request, response);
        return null;
    }

    /**
     * if tracking cookie not exists, create a new one and add it to the response.
     */
    private void addIfNotContainsTrackingCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        String name = trackingConfigurationProperties.getCookieName();
        boolean contains = false;
        if (cookies != null) {
            for (Cookie c : cookies) {
                // Same rule as the servlet filter: a cookie with the right name but an empty value
                // does not count.
                if (Objects.equals(name, c.getName()) && !StringUtil.isNullOrEmpty(c.getValue())) {
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            // A random UUID string encoded with CodecUtil.encodeBase64URLSafeString, so each
            // missing cookie gets a new value.
            String cv = CodecUtil.encodeBase64URLSafeString(UUID.randomUUID().toString());
            Cookie c = new Cookie(name, cv);
            c.setHttpOnly(trackingConfigurationProperties.isHttpOnly());
            c.setSecure(trackingConfigurationProperties.isSecure());
            c.setMaxAge(trackingConfigurationProperties.getCookieAge());
            c.setPath(trackingConfigurationProperties.getPath());
            if (log.isDebugEnabled()) {
                log.debug("create tracking cookie: {}", cv);
            }
            // Only the response receives the cookie; the request forwarded by Zuul still has its
            // original cookies.
            response.addCookie(c);
        }
    }
}
