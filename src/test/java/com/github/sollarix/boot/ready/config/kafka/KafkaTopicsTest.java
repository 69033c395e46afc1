/*
 * Starts an embedded broker and checks that each entry under app.kafka.queues becomes a NewTopic
 * bean named after the queue and then a real topic, with its partition count and extra configs
 * applied. The broker is read back through an AdminClient built from KafkaAdmin's own settings. A
 * second test shows that with no queues configured no topic beans appear.
 */
package com.github.sollarix.boot.ready.config.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.config.ConfigResource;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * The bootstrap address comes from the embedded broker's property; audit sets only a name, so its
 * topic is expected with one partition.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "app.kafka.queues[0].name=orders", "app.kafka.queues[0].partitions=3",
        "app.kafka.queues[0].configs[retention.ms]=60000",
        "app.kafka.queues[1].name=audit"})
@EmbeddedKafka
class KafkaTopicsTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @AutoConfigureKafka
    static class App {
    }

    @Autowired
    ApplicationContext context;

    @Autowired
    KafkaAdmin admin;

    @Test
    void queuesBecomeTopicsOnTheBroker() throws Exception {
        assertThat(context.getBean("orders", NewTopic.class).numPartitions()).isEqualTo(3);
        // Reusing KafkaAdmin's configuration points the client at the same embedded broker, and
        // try-with-resources closes it.
        try (AdminClient client = AdminClient.create(admin.getConfigurationProperties())) {
            Map<String, TopicDescription> topics = client.describeTopics(Arrays.asList("orders", "audit")).all().get();
            assertThat(topics.get("orders").partitions()).hasSize(3);
            assertThat(topics.get("audit").partitions()).hasSize(1);
            ConfigResource orders = new ConfigResource(ConfigResource.Type.TOPIC, "orders");
            assertThat(client.describeConfigs(Collections.singleton(orders)).all().get().get(orders)
                    .get("retention.ms").value()).isEqualTo("60000");
        }
    }

    @Test
    void noQueuesRegisterNothing() {
        // A bare context with no queue properties must hold no NewTopic beans at all.
        new ApplicationContextRunner().withUserConfiguration(NoQueues.class)
                .run(ctx -> assertThat(ctx.getBeansOfType(NewTopic.class)).isEmpty());
    }

    @AutoConfigureKafka
    static class NoQueues {
    }
}
