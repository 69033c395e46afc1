package com.github.sollarix.boot.ready.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Tracking cookie settings.
 */
@Data
@ConfigurationProperties(prefix = "app.tracking")
public class TrackingConfigurationProperties {

    /**
     * Name of the tracking cookie.
     */
    private String cookieName;

    private boolean httpOnly;

    private boolean secure;

    /**
     * Max age in seconds; negative keeps the cookie until the browser closes.
     */
    private int cookieAge = -1;

    private String path = "/";
}
