/*
 * Starts a Spring context, takes the Redis service and distributed lock beans from it, then sets
 * and reads the given key, bumps a counter beside it, takes and frees a per-key lock, and finally
 * takes and frees the shared lock while printing whether its key exists.
 */
package com.jalderix.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import com.jalderix.redis.RedisDistributedLock;
import com.jalderix.redis.RedisService;

/**
 * Example host application: scans {@code com.jalderix.redis}, whose {@link RedisService} is handed
 * Boot's {@code StringRedisTemplate} (localhost:6379 by default), and runs a few calls on the key
 * and value given as arguments.
 */
@SpringBootApplication(scanBasePackages = "com.jalderix.redis")
public class RedisExample {

    public static void main(String[] args) {
        // Missing arguments fall back to defaults, so the program also runs with none.
        String key = args.length > 0 ? args[0] : "example:key";
        String value = args.length > 1 ? args[1] : "hello";
        // Try-with-resources closes the context even when one of the Redis calls throws.
        try (ConfigurableApplicationContext context = SpringApplication.run(RedisExample.class, args)) {
            RedisService redisService = context.getBean(RedisService.class);
            RedisDistributedLock lock = context.getBean(RedisDistributedLock.class);

            redisService.set(key, value);
            System.out.println("get " + key + " = " + redisService.get(key));
            // Nothing here deletes the counter key, so repeated runs keep raising it by one.
            System.out.println("incr " + key + ":count = " + redisService.incr(key + ":count"));
            System.out.println("tryLock " + key + ":lock = " + redisService.tryLock(key + ":lock")
                    + ", expires in " + redisService.getExpire(key + ":lock") + " s");
            redisService.unLock(key + ":lock");
            lock.lock();
            // The key checked is the same name the lock's test clears and inspects.
            System.out.println("distributed lock taken, key held: " + redisService.hasKey("redisDistributedLock"));
            lock.unlock();
            System.out.println("distributed lock released, key held: " + redisService.hasKey("redisDistributedLock"));
        }
    }
}
