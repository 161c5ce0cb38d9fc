package com.jalderix.redis;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Component;

/**
 * <p>基于 Redis 一个简单的分布式锁
 *
 * <p>实现功能：
 *      1 可重入（同一线程在未释放锁情况下，多次进行加锁）；调用一次 {@link #unlock()} 即释放锁
 *      2 设置同时请求锁成功时的唯一值，避免误删问题
 *      3 应对一些常用基础使用场景
 *
 *   <p>不足
 *      1 只支持普通实例的 Redis
 *      2 分布式情况下，当请求锁的所有 Redis 实例下 key 都已存在时，可能会出现请求锁均失败且无法主动释放锁资源的情况
 *      3 资源竞争时，理想情况应该是让等待时间较长的线程先获取到锁，然而现在是各线程自己去频繁获取（使用 Thread.sleep 是为了避免直接一直循环获取明显会把 cpu 占用率拉到 100%），不能很好的保证公平性
 *      4 当需要把锁挂起时，不需要挂起的线程就是在那里空转浪费 cpu 资源。其实可以让各线程都等待，某一次任务执行完毕后，主动唤醒其它线程抢占锁资源
 *
 */
@Component
public class RedisDistributedLock implements Lock {

    /**
     * Used as the Redis key when no name is given, so every instance built with the no-arg
     * constructor contends for the same key.
     */
    private static final String DEFAULT_LOCK_NAME = "redisDistributedLock";
    /**
     * 请求锁时设置过期时间，避免极端情况下忘记释放锁导致出现死锁
     * */
    private final long LOCK_DEFAULT_EXPIRE_TIME = 10 * 1000;
    private final long RETRY_INTERVAL_MILLISECOND = 20;
    private String lockName;

    /**
     * 可以保证只能删除当前锁
     * */
    private static final String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    /**
     * The script compares and deletes inside one Redis call, so a key that expired and was taken
     * by another holder between the check and the delete is never removed.
     */
    private static RedisScript<Long> redisScript = new DefaultRedisScript<>(script, Long.class);

    /**
     * Each thread keeps its own random value, and unlock sends only that value, so one thread
     * cannot release a key written by another.
     */
    private ThreadLocal<String> lockValueHolder = new ThreadLocal<>();
    /**
     * 记录持有锁（资源）的当前线程
     * */
    private volatile Thread exclusiveOwnerThread;

    @Autowired
    private RedisService redisService;

    public RedisDistributedLock() {
        this(DEFAULT_LOCK_NAME);
    }

    public RedisDistributedLock(String lockName) {
        this.lockName = lockName;
    }

    /**
     * 设置自定义 Redis 服务，如实际为集群模式的处理
     * */
    public RedisDistributedLock(String lockName, RedisService redisService) {
        this.lockName = lockName;
        this.redisService = redisService;
    }

    /**
     * 每个线程都需要独立记住自己释放锁资源对应的 value 值，因此通过 ThreadLocal 进行处理
     *
     * */
    @Override
    public void lock() {
        // Polls every 20 ms until acquired with no upper bound; an interrupt during the sleep is
        // swallowed and polling continues.
        while(!tryLock()) {
            try {
                TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MILLISECOND);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 这里不使用 interrupted 响应 中断
    }

    @Override
    public boolean tryLock() {
        return tryAcquire(LOCK_DEFAULT_EXPIRE_TIME, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean tryLock(long waitTime, TimeUnit unit) {
        // Elapsed time is checked only after a failed attempt, so with waitTime 0 exactly one
        // attempt is made before returning false.
        long base = System.currentTimeMillis();
        long elapsedTime = 0;
        long waitMillis = unit.toMillis(waitTime);
        // The wait time is also passed as the key TTL, so tryLock(5, SECONDS) both waits up to 5 s
        // and holds the key for 5 s; with no wait the key gets LOCK_DEFAULT_EXPIRE_TIME.
        while (!tryAcquire(waitMillis > 0 ? waitMillis : LOCK_DEFAULT_EXPIRE_TIME, TimeUnit.MILLISECONDS)) {
            long delay = waitMillis - elapsedTime;
            if (delay <= 0) {
                return false;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MILLISECOND);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            elapsedTime = System.currentTimeMillis() - base;
        }
        return true;
    }

    /**
     * A fresh UUID per attempt means a successful setIfAbsent always replaces this thread's stored
     * value.
     */
    private boolean tryAcquire(long ttl, TimeUnit unit) {
        String lockValue = UUID.randomUUID().toString();
        Thread currentThread = Thread.currentThread();
        if (redisService.setIfAbsent(lockName, lockValue, ttl, unit)) {
            lockValueHolder.set(lockValue);
            setExclusiveOwnerThread(currentThread);
            return true;
        } else {
            // Re-entry: a failed SET NX still counts as success when this thread is the recorded
            // owner; no count is kept, so one unlock frees it.
            if (currentThread == exclusiveOwnerThread) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void unlock() {
        if (lockValueHolder.get() == null) {
            // TODO 这里可以按照实际需求，改为直接抛出异常
            return;
        }
        // 使用脚本执行删除操作
        Long deleteKeyNum = redisService.execute(redisScript, Arrays.asList(lockName), lockValueHolder.get());
        // The value and owner are cleared only when the script deleted the key; on 0 (expired or
        // taken over) the thread still holds its old value.
        if (deleteKeyNum > 0) {
            lockValueHolder.remove();
            setExclusiveOwnerThread(null);
        }
    }

    @Override
    public Condition newCondition() {
        // TODO 可以考虑实现一下，通过 Redis 中事务、订阅或者其它有序数据结构与 java 实现类似功能
        return null;
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        while (!tryLock()) {
            TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MILLISECOND);
        }
    }

    private void setExclusiveOwnerThread(Thread exclusiveOwnerThread) {
        this.exclusiveOwnerThread = exclusiveOwnerThread;
    }
}
