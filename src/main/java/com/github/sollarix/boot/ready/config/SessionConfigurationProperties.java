/*
 * Binds the settings under the "app.session" prefix into a Lombok data holder: the tracking mode,
 * the cookie or header name, the maximum session age and the Redis key for sessions.
 */
package com.github.sollarix.boot.ready.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "app.session")
@Data
public class SessionConfigurationProperties {

    /**
     * 会话跟踪模式
     */
    private String trackingMode;

    /**
     * cookie的名字或token头的名字
     */
    private String trackingName;

    /**
     * 会话最大缓存时间
     */
    private int maxAge;

    /**
     * redis中存储session的key
     */
    private String sessionRedisKey;
}
