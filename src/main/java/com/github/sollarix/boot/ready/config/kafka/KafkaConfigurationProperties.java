/*
 * Binds app.kafka.queues into a list of topic specs, each with a name, partition and replica
 * counts, and free-form topic configs.
 */
package com.github.sollarix.boot.ready.config.kafka;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Kafka topics to create.
 */
@Data
@ConfigurationProperties(prefix = "app.kafka")
public class KafkaConfigurationProperties {

    /**
     * Null when no queues are configured, since the field has no default.
     */
    private List<Queue> queues;

    @Data
    public static class Queue {

        private String name;

        /**
         * Partitions and replicas default to 1 when not set.
         */
        private int partitions = 1;

        private int replicas = 1;

        /**
         * Topic configs, such as retention.ms.
         */
        private Map<String, String> configs;
    }
}
