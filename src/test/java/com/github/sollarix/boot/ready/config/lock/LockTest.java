/*
 * Exercises the @Lock and @TryLock aspects through Redisson, in a context that needs a Redis
 * server at 127.0.0.1. The asserted lock names show that a key joins the class name, the method
 * name and the evaluated expression a[0], the first argument, with colons. Latches let a test hold
 * a lock on one thread while a second call runs on the test thread. @Lock refuses a held key at
 * once, @TryLock waits up to waitTime, and either refusal is an IllegalStateException.
 */
package com.github.sollarix.boot.ready.config.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;

class LockTest {

    @AutoConfigureLock
    @Import(Jobs.class)
    static class App {
    }

    static class Jobs {
        /**
         * Counts entered down once inside the lock, then blocks until the test releases it.
         */
        @Lock("a[0]")
        public String hold(String key, CountDownLatch entered, CountDownLatch release) throws InterruptedException {
            entered.countDown();
            release.await();
            return key;
        }

        @TryLock(value = "a[0]", waitTime = 1)
        public String patient(String key, CountDownLatch entered, long holdMillis) throws InterruptedException {
            entered.countDown();
            Thread.sleep(holdMillis);
            return key;
        }

        /**
         * The 200 ms lease runs out while the method is still sleeping its 500 ms.
         */
        @TryLock(value = "a[0]", leaseTime = 200, timeUnit = TimeUnit.MILLISECONDS)
        public String outlive(String key) throws InterruptedException {
            Thread.sleep(500);
            return key;
        }

        @Lock("a[0]")
        public void fail(String key) {
            throw new IllegalArgumentException(key);
        }
    }

    /**
     * AOP auto-configuration is added so the lock annotations are applied through a proxy around
     * the Jobs bean.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class))
            .withUserConfiguration(App.class)
            .withPropertyValues("spring.redis.host=127.0.0.1");

    /**
     * A latch with count zero: await returns at once and countDown does nothing, for calls that
     * need no signalling.
     */
    private static final CountDownLatch OPEN = new CountDownLatch(0);

    @Test
    void heldKeyRefusesASecondCallerAtOnce() {
        runner.run(ctx -> {
            Jobs jobs = ctx.getBean(Jobs.class);
            CountDownLatch entered = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> call(() -> jobs.hold("k1", entered, release)));
            assertThat(entered.await(5, TimeUnit.SECONDS)).isTrue();
            // Example: hold("k1") is locked under the Jobs class name followed by :hold:k1.
            String key = Jobs.class.getName() + ":hold:k1";
            assertThat(ctx.getBean(RedissonClient.class).getLock(key).isLocked()).isTrue();

            assertThatThrownBy(() -> jobs.hold("k1", OPEN, OPEN)).isInstanceOf(IllegalStateException.class)
                    .hasMessageContaining(key);
            // A different key is not blocked by the held one.
            assertThat(jobs.hold("k2", OPEN, OPEN)).isEqualTo("k2");
            release.countDown();
            assertThat(first.get(5, TimeUnit.SECONDS)).isEqualTo("k1");
            assertThat(jobs.hold("k1", OPEN, OPEN)).isEqualTo("k1");
        });
    }

    @Test
    void tryLockWaitsUpToWaitTime() {
        runner.run(ctx -> {
            Jobs jobs = ctx.getBean(Jobs.class);
            CountDownLatch entered = new CountDownLatch(1);
            CompletableFuture.runAsync(() -> call(() -> jobs.patient("t1", entered, 300)));
            assertThat(entered.await(5, TimeUnit.SECONDS)).isTrue();
            // The holder keeps t1 for only 300 ms, inside the wait, so this call gets the lock.
            assertThat(jobs.patient("t1", OPEN, 0)).isEqualTo("t1");

            CountDownLatch enteredLong = new CountDownLatch(1);
            CompletableFuture.runAsync(() -> call(() -> jobs.patient("t2", enteredLong, 2500)));
            assertThat(enteredLong.await(5, TimeUnit.SECONDS)).isTrue();
            long start = System.currentTimeMillis();
            assertThatThrownBy(() -> jobs.patient("t2", OPEN, 0)).isInstanceOf(IllegalStateException.class);
            // The holder keeps t2 for 2500 ms, longer than the wait, so the call gives up; 900 to
            // 2400 ms brackets a wait of about one second.
            assertThat(System.currentTimeMillis() - start).isBetween(900L, 2400L);
        });
    }

    @Test
    void methodOutlivingItsLeaseKeepsItsResult() {
        // The result still comes back after the lease has expired under the running method.
        runner.run(ctx -> assertThat(ctx.getBean(Jobs.class).outlive("o1")).isEqualTo("o1"));
    }

    @Test
    void lockIsReleasedWhenTheMethodThrows() {
        runner.run(ctx -> {
            Jobs jobs = ctx.getBean(Jobs.class);
            assertThatThrownBy(() -> jobs.fail("f")).isInstanceOf(IllegalArgumentException.class);
            // The exception reaches the caller and the key ending :fail:f is unlocked afterwards.
            assertThat(ctx.getBean(RedissonClient.class).getLock(Jobs.class.getName() + ":fail:f").isLocked()).isFalse();
        });
    }

    interface Call<T> {
        T call() throws Exception;
    }

    /**
     * Rethrows checked exceptions as IllegalStateException so the Jobs calls can run inside
     * CompletableFuture lambdas.
     */
    private static <T> T call(Call<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
