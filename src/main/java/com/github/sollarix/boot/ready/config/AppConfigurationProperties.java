/*
 * Binds the settings under the app prefix; Lombok's @Data generates the getters and setters the
 * binder uses.
 */
package com.github.sollarix.boot.ready.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Application-wide settings under the app prefix.
 */
@Data
@ConfigurationProperties(prefix = "app")
public class AppConfigurationProperties {

    /**
     * Cookie domain.
     */
    private String domain;

    /**
     * Non-null by default, so app.tracking.* properties bind into this instance without extra
     * setup.
     */
    private TrackingConfigurationProperties tracking = new TrackingConfigurationProperties();
}
