/*
 * Runs Dubbo inside the test JVM to check the cache proxy. When a provider also implements
 * ICacheService<GreetingCache>, the GreetingCache bean answers calls for which it has a matching
 * method, and the provider answers all others. Plain has no cache service and serves as the
 * control.
 */
package com.github.sollarix.boot.ready.config.dubbo;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.apache.dubbo.config.spring.ReferenceBean;
import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registry N/A and injvm keep every call inside the JVM, and QoS is turned off.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "dubbo.application.name=cache-proxy-test", "dubbo.application.qos-enable=false",
        "dubbo.registry.address=N/A", "dubbo.protocol.name=injvm"})
class DubboCacheProxyTest {

    public interface Greeting {
        String hello(String name);

        String bye(String name);
    }

    public interface Plain {
        String hello(String name);
    }

    public static class GreetingCache {
        public String hello(String name) {
            return "cached hello " + name;
        }
    }

    // The type argument names the bean that answers cached calls; GreetingCache has only hello, so
    // bye has nothing to take it over.
    public static class GreetingImpl implements Greeting, ICacheService<GreetingCache> {
        public String hello(String name) {
            return "hello " + name;
        }

        public String bye(String name) {
            return "bye " + name;
        }
    }

    public static class PlainImpl implements Plain {
        public String hello(String name) {
            return "plain hello " + name;
        }
    }

    @Configuration
    @EnableDubbo
    @AutoConfigureDubboCacheProxy
    static class App {
        @Bean
        public GreetingCache greetingCache() {
            return new GreetingCache();
        }

        @Bean
        @DubboService
        public Greeting greetingService() {
            return new GreetingImpl();
        }

        @Bean
        @DubboService
        public Plain plainService() {
            return new PlainImpl();
        }

        @Bean
        @DubboReference(scope = "local")
        public ReferenceBean<Greeting> greeting() {
            return new ReferenceBean<>();
        }

        @Bean
        @DubboReference(scope = "local")
        public ReferenceBean<Plain> plain() {
            return new ReferenceBean<>();
        }
    }

    @Autowired
    ReferenceBean<Greeting> greeting;

    @Autowired
    ReferenceBean<Plain> plain;

    @Test
    void cacheServiceAnswersInsteadOfTheProvider() throws Exception {
        // hello comes from GreetingCache rather than GreetingImpl, bye falls through to the
        // provider, and Plain answers unchanged.
        assertThat(greeting.getObject().hello("tom")).isEqualTo("cached hello tom");
        assertThat(greeting.getObject().bye("tom")).isEqualTo("bye tom");
        assertThat(plain.getObject().hello("tom")).isEqualTo("plain hello tom");
    }
}
