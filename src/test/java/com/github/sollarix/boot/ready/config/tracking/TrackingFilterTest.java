package com.github.sollarix.boot.ready.config.tracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.sollarix.boot.ready.config.AppConfigurationProperties;
import com.github.sollarix.boot.ready.config.TrackingConfigurationProperties;
import com.netflix.zuul.context.RequestContext;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * These app.* values drive only TrackerFilter; the common filter uses commonSettings instead.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "app.domain=localhost", "app.tracking.cookie-name=TRK", "app.tracking.http-only=true",
        "app.tracking.cookie-age=600", "app.tracking.path=/tracker"})
class TrackingFilterTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableConfigurationProperties(AppConfigurationProperties.class)
    @Import(Echo.class)
    static class App {
        @Bean
        FilterRegistrationBean<CommonTrackingFilter> common() {
            FilterRegistrationBean<CommonTrackingFilter> bean = new FilterRegistrationBean<>(new CommonTrackingFilter(commonSettings()));
            // /favicon.ico is mapped here so the favicon test reaches this filter.
            bean.addUrlPatterns("/common/*", "/favicon.ico");
            return bean;
        }

        @Bean
        FilterRegistrationBean<TrackerFilter> tracker(AppConfigurationProperties app) {
            FilterRegistrationBean<TrackerFilter> bean = new FilterRegistrationBean<>(new TrackerFilter(app));
            bean.addUrlPatterns("/tracker/*");
            return bean;
        }
    }

    // Only the name, the secure flag and the age are set; the test expects Path=/ and no HttpOnly
    // from the defaults.
    static TrackingConfigurationProperties commonSettings() {
        TrackingConfigurationProperties settings = new TrackingConfigurationProperties();
        settings.setCookieName("CT");
        settings.setSecure(true);
        settings.setCookieAge(3600);
        return settings;
    }

    @RestController
    static class Echo {
        @GetMapping({"/common/echo", "/tracker/echo"})
        public String echo(HttpServletRequest request) {
            StringBuilder cookies = new StringBuilder();
            for (Cookie c : request.getCookies()) {
                cookies.append(c.getName()).append('=').append(c.getValue()).append(';');
            }
            // Returns three parts split by |: the cookies as parsed by the container, the raw
            // Cookie header and the requested session id; getCookies gives null for a request
            // without cookies, so this handler relies on a filter having supplied one.
            return cookies + "|" + request.getHeader("Cookie") + "|" + request.getRequestedSessionId();
        }
    }

    @Autowired
    TestRestTemplate rest;

    // Sends a GET with an optional Cookie header; null sends no header.
    private ResponseEntity<String> get(String path, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        if (cookie != null) {
            headers.add("Cookie", cookie);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    // Requires exactly one Set-Cookie and returns the text between name= and the first semicolon,
    // e.g. CT=abc; Max-Age=3600 gives abc.
    private static String issuedValue(ResponseEntity<String> response, String name) {
        List<String> set = response.getHeaders().get(HttpHeaders.SET_COOKIE);
        assertThat(set).hasSize(1);
        assertThat(set.get(0)).startsWith(name + "=");
        return set.get(0).substring(name.length() + 1, set.get(0).indexOf(';'));
    }

    @Test
    void commonFilterIssuesTheCookieAndShowsItToTheHandler() {
        ResponseEntity<String> first = get("/common/echo", null);
        String value = issuedValue(first, "CT");
        assertThat(value).matches("[A-Za-z0-9_-]{48}");
        assertThat(first.getHeaders().getFirst(HttpHeaders.SET_COOKIE))
                .contains("Max-Age=3600", "Path=/", "Secure").doesNotContain("HttpOnly");
        // The new cookie reaches the handler in all three places, with the same value each time.
        assertThat(first.getBody()).isEqualTo("CT=" + value + ";|CT=" + value + "|" + value);

        ResponseEntity<String> again = get("/common/echo", "CT=known");
        assertThat(again.getHeaders().get(HttpHeaders.SET_COOKIE)).isNull();
        assertThat(again.getBody()).startsWith("CT=known;|CT=known|");
    }

    @Test
    void trackerFilterAddsTheDomainAndKeepsOtherCookies() {
        // The existing cookie other=1 stays first, and TRK is appended after it in both the parsed
        // list and the header.
        ResponseEntity<String> first = get("/tracker/echo", "other=1");
        String value = issuedValue(first, "TRK");
        assertThat(first.getHeaders().getFirst(HttpHeaders.SET_COOKIE))
                .contains("Max-Age=600", "Domain=localhost", "Path=/tracker", "HttpOnly").doesNotContain("Secure");
        assertThat(first.getBody()).isEqualTo("other=1;TRK=" + value + ";|other=1;TRK=" + value + "|" + value);
        assertThat(get("/tracker/echo", "TRK=known").getHeaders().get(HttpHeaders.SET_COOKIE)).isNull();
    }

    @Test
    void faviconStopsAtTheFilter() {
        // Status 200 with no body and no cookie means the filter answers the favicon request
        // itself.
        ResponseEntity<String> favicon = get("/favicon.ico", null);
        assertThat(favicon.getStatusCodeValue()).isEqualTo(200);
        assertThat(favicon.getBody()).isNull();
        assertThat(favicon.getHeaders().get(HttpHeaders.SET_COOKIE)).isNull();
    }

    @Test
    void zuulFilterIssuesTheCookieOnTheResponse() {
        for (String known : new String[]{null, "abc"}) {
            // RequestContext is per thread, so each pass sets its own request and response and
            // unsets them at the end.
            RequestContext context = RequestContext.getCurrentContext();
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
            if (known != null) {
                request.setCookies(new Cookie("CT", known));
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            context.setRequest(request);
            context.setResponse(response);
            new ZuulTrackingFilter(commonSettings()).run();
            Cookie issued = response.getCookie("CT");
            if (known == null) {
                // With no CT cookie, the filter sets one on the response that is 48 characters
                // long and carries the common settings.
                assertThat(issued.getValue()).hasSize(48);
                assertThat(issued.getMaxAge()).isEqualTo(3600);
                assertThat(issued.getSecure()).isTrue();
            } else {
                assertThat(issued).isNull();
            }
            context.unset();
        }
    }
}
