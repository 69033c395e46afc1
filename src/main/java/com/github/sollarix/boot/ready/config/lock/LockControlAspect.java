/*
 * Around advice that serializes methods marked @Lock or @TryLock through a Redisson distributed
 * lock. Both build the key from the target class name, the method name and, when the annotation
 * has an expression, its SpEL value over the arguments bound as "a"; they run the method only
 * while holding the lock, release it in finally, and throw IllegalStateException when it cannot be
 * taken.
 */
package com.github.sollarix.boot.ready.config.lock;

import com.github.sollarix.boot.ready.common.util.ExpressionParserUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class LockControlAspect {

    private static final Logger log = LoggerFactory.getLogger(LockControlAspect.class);

    @Resource
    private RedissonClient client;

    @Around(value = "@annotation(lock)")
    public Object resolve(ProceedingJoinPoint joinPoint, Lock lock) throws Throwable {
        // Example: @Lock("a[0]") on update of com.example.UserService called with "42" gives the
        // key com.example.UserService:update:42; with no expression, or an empty result, the key
        // ends at the method name and every call of that method shares one lock.
        String targetKey = "";
        if (!StringUtil.isNullOrEmptyTrimed(lock.value())) {
            targetKey = ExpressionParserUtil.parse(lock.value(), "a", joinPoint.getArgs(), String.class);
        }
        String key = String.format("%s:%s%s",
                joinPoint.getTarget().getClass().getName(),
                joinPoint.getSignature().getName(),
                StringUtil.isNullOrEmpty(targetKey) ? "" : ":" + targetKey);
        if (log.isDebugEnabled()) {
            log.debug("分布式锁: {}", key);
        }
        RLock rlock = client.getLock(key);
        // No waiting: if any holder already has the key, the call fails at once with the exception
        // below.
        boolean isLocked = rlock.tryLock();
        if (isLocked) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("global key is locked: {}", key);
                }
                return joinPoint.proceed();
            } finally {
                rlock.unlock();
                if (log.isDebugEnabled()) {
                    log.debug("global key is unlocked: {}", key);
                }
            }
        }
        throw new IllegalStateException("cannot lock key: " + key);
    }

    @Around(value = "@annotation(tryLock)")
    public Object resolve(ProceedingJoinPoint joinPoint, TryLock tryLock) throws Throwable {
        String targetKey = "";
        if (!StringUtil.isNullOrEmptyTrimed(tryLock.value())) {
            targetKey = ExpressionParserUtil.parse(tryLock.value(), "a", joinPoint.getArgs(), String.class);
        }
        String key = String.format("%s:%s%s",
                joinPoint.getTarget().getClass().getName(),
                joinPoint.getSignature().getName(),
                StringUtil.isNullOrEmpty(targetKey) ? "" : ":" + targetKey);
        if (log.isDebugEnabled()) {
            log.debug("分布式锁: {}", key);
        }
        RLock rlock = client.getLock(key);
        // Waits up to waitTime and keeps the lock for at most leaseTime, both in timeUnit; with
        // the defaults that is 3 seconds each, so a method running longer than 3 seconds loses the
        // lock before it returns.
        boolean isLocked = rlock.tryLock(tryLock.waitTime(), tryLock.leaseTime(), tryLock.timeUnit());
        if (isLocked) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("global key is locked: {}", key);
                }
                return joinPoint.proceed();
            } finally {
                // Once leaseTime has passed the lock has already expired and may belong to
                // another caller, so only a lock still held by this thread is unlocked.
                if (rlock.isHeldByCurrentThread()) {
                    rlock.unlock();
                }
                if (log.isDebugEnabled()) {
                    log.debug("global key is unlocked: {}", key);
                }
            }
        }
        throw new IllegalStateException("cannot lock key: " + key);
    }
}
