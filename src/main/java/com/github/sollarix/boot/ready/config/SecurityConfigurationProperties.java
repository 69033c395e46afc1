package com.github.sollarix.boot.ready.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds settings under the app.security prefix through Lombok-generated setters; any property left
 * unconfigured stays null.
 */
@Data
@ConfigurationProperties(prefix = "app.security")
public class SecurityConfigurationProperties {

    /**
     * The mode used to resume sessions.
     */
    private String sessionResumeMode;

    /**
     * The Session class name maintained by session manager.
     */
    private String sessionClass;

    /**
     * The request filter rules that will be ignored by spring security filter chain.
     */
    private List<String> ignores;
}
