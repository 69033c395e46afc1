/*
 * Turns each queue listed in KafkaConfigurationProperties into a Spring Kafka NewTopic and
 * registers it as a singleton bean named after the queue, once, after the properties are injected.
 */
package com.github.sollarix.boot.ready.config.kafka;

import cn.hutool.extra.spring.SpringUtil;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.TopicBuilder;

@Configuration
public class KafkaConfiguration {

    private static final Logger log = LoggerFactory.getLogger(KafkaConfiguration.class);

    @Resource
    private KafkaConfigurationProperties props;

    @PostConstruct
    public void config() {
        List<KafkaConfigurationProperties.Queue> queues = props.getQueues();
        // A null or empty queue list registers no topics.
        if (CollectionUtil.isNullOrEmpty(queues)) {
            return;
        }
        queues.forEach(v -> {
            // A queue without configs gets an empty map, so its topic settings are left to broker
            // defaults.
            NewTopic queue = TopicBuilder.name(v.getName())
                    .partitions(v.getPartitions())
                    .replicas(v.getReplicas())
                    .configs(CollectionUtil.isNullOrEmpty(v.getConfigs()) ? ImmutableMap.of() : v.getConfigs())
                    .build();
            SpringUtil.registerBean(v.getName(), queue);
        });
    }
}
