/*
 * Tests the shared distributed lock against a live Redis. Each test starts with the lock's key
 * deleted, then takes and releases the lock from the main thread, a single-thread executor and
 * extra threads, and checks which of them get in and whether the key is left behind.
 */
package com.jalderix.redis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.jalderix.example.RedisExample;

@SpringBootTest(classes = RedisExample.class)
class RedisDistributedLockTest {

    private static final String NAME = "redisDistributedLock";

    @Autowired
    private RedisDistributedLock lock;

    @Autowired
    private RedisService redisService;

    /**
     * A single thread, so every task submitted here runs on the same thread, and a lock taken in
     * one task can be released by a later one.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @BeforeEach
    void clean() {
        redisService.deleteKey(NAME);
    }

    @AfterEach
    void stop() {
        // shutdownNow interrupts a task still waiting, and a lock this thread still holds is
        // cleared by the next test's key delete.
        other.shutdownNow();
    }

    @Test
    void lockAcrossTwoThreads() throws Exception {
        lock.lock();
        // tryLock while already holding returns true, yet the single unlock below is expected to
        // free the lock fully.
        assertTrue(lock.tryLock());
        assertFalse(other.submit(() -> lock.tryLock()).get());
        assertFalse(other.submit(() -> lock.tryLock(100, TimeUnit.MILLISECONDS)).get());
        Future<Boolean> waiting = other.submit(() -> lock.tryLock(5, TimeUnit.SECONDS));
        // Gives the five-second attempt time to start waiting before the lock is freed.
        Thread.sleep(100);
        lock.unlock();
        assertTrue(waiting.get());
        assertFalse(lock.tryLock());
        // Released from the executor's thread, the same thread whose waiting attempt won the lock.
        other.submit(lock::unlock).get();
        assertFalse(redisService.hasKey(NAME));
    }

    @Test
    void tryLockWithoutWait() throws Exception {
        assertTrue(other.submit(() -> lock.tryLock(0, TimeUnit.SECONDS)).get());
        assertTrue(redisService.getExpire(NAME) > 0);
        assertFalse(lock.tryLock(0, TimeUnit.SECONDS));
    }

    @Test
    void unlockClearsOwner() throws Exception {
        RedisDistributedLock second = new RedisDistributedLock(NAME, redisService);
        lock.lock();
        lock.unlock();
        // A separate instance on the same key must get the lock, and the first instance must then
        // no longer treat the main thread as owner.
        other.submit(second::lock).get();
        assertFalse(lock.tryLock());
    }

    @Test
    void lockInterruptibly() throws Exception {
        lock.lock();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread waiter = new Thread(() -> {
            try {
                lock.lockInterruptibly();
            } catch (InterruptedException e) {
                thrown.set(e);
            }
        });
        waiter.start();
        waiter.join(200);
        assertTrue(waiter.isAlive());
        waiter.interrupt();
        waiter.join(1000);
        assertInstanceOf(InterruptedException.class, thrown.get());
        lock.unlock();
        other.submit(() -> {
            lock.lockInterruptibly();
            return null;
        }).get();
        assertFalse(lock.tryLock());
    }
}
