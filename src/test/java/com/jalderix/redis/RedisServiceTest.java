/*
 * Exercises the Redis service against a live server, one test per group of operations: plain and
 * bulk values, counters, lists, hashes, expiry and deletion, Lua scripts and callbacks, two kinds
 * of locks, MULTI/EXEC and geo commands. Every key carries a shared prefix so the setup step can
 * find and delete earlier runs' keys before each test.
 */
package com.jalderix.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metrics;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisGeoCommands.GeoLocation;
import org.springframework.data.redis.connection.RedisGeoCommands.GeoRadiusCommandArgs;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

import com.jalderix.example.RedisExample;

@SpringBootTest(classes = RedisExample.class)
class RedisServiceTest {

    private static final String PREFIX = "jalderix-test:";

    @Autowired
    private RedisService redisService;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @BeforeEach
    void clean() {
        // A KEYS match on the prefix, so leftovers from a failed earlier test cannot change later
        // results.
        redisService.deleteKeys(redisTemplate.keys(PREFIX + "*"));
    }

    @Test
    void values() {
        String key = PREFIX + "value";
        redisService.set(key, "a");
        assertEquals("a", redisService.get(key));
        assertFalse(redisService.setNx(key, "b"));
        assertTrue(redisService.setNx(PREFIX + "nx", "b"));
        assertFalse(redisService.setIfAbsent(key, "c"));
        // The TTL variant writes only when the key is absent and sets its expiry in the same call,
        // so the second attempt fails and "c" survives.
        assertTrue(redisService.setIfAbsent(PREFIX + "ttl", "c", 10, TimeUnit.SECONDS));
        assertFalse(redisService.setIfAbsent(PREFIX + "ttl", "d", 10, TimeUnit.SECONDS));
        assertEquals("c", redisService.get(PREFIX + "ttl"));
        assertTrue(redisService.getExpire(PREFIX + "ttl") > 0);
        // getAndSet returns the old "a" and stores "7", which getAsLong parses; a missing key
        // gives null rather than zero.
        assertEquals("a", redisService.getAndSet(key, "7"));
        assertEquals(7L, redisService.getAsLong(key));
        assertNull(redisService.getAsLong(PREFIX + "missing"));

        redisService.multiSet(Map.of(PREFIX + "m1", "1", PREFIX + "m2", "2"));
        // m2 already exists, so this all-or-nothing set writes neither key and m3 reads as null,
        // while the next call, with only a new key, succeeds.
        redisService.multiSetIfAbsent(Map.of(PREFIX + "m2", "x", PREFIX + "m3", "x"));
        redisService.multiSetIfAbsent(Map.of(PREFIX + "m4", "4"));
        // Arrays.asList because List.of rejects the null element.
        assertEquals(Arrays.asList("1", "2", null, "4"),
                redisService.multiGet(List.of(PREFIX + "m1", PREFIX + "m2", PREFIX + "m3", PREFIX + "m4")));
    }

    @Test
    void counters() {
        String key = PREFIX + "counter";
        // A missing counter starts at 0: 1, then 1+5=6, 6-1=5, 5-3=2.
        assertEquals(1L, redisService.incr(key));
        assertEquals(6L, redisService.incrBy(key, 5));
        assertEquals(5L, redisService.decr(key));
        assertEquals(2L, redisService.decr(key, 3));
    }

    @Test
    void lists() {
        String key = PREFIX + "list";
        redisService.lpush(key, "b");
        redisService.rpush(key, "c");
        // lpushAll puts each value at the head in turn, so a then x gives x,a,b,c; rpushAll
        // appends x and d at the tail.
        redisService.lpushAll(key, "a", "x");
        redisService.rpushAll(key, "x", "d");
        assertEquals(List.of("x", "a", "b", "c", "x", "d"), redisService.getListAllItems(key));
        // Every "x" is removed, not just the first: the pops then find a at the head and d at the
        // tail, leaving b and c.
        redisService.lDeleteElem(key, "x");
        assertEquals("a", redisService.lpop(key));
        assertEquals("d", redisService.rpop(key));
        assertEquals(2L, redisService.llen(key));
        redisService.clearList(key);
        // Clearing deletes the key, and reading a missing list gives an empty list, not null.
        assertFalse(redisService.hasKey(key));
        assertEquals(List.of(), redisService.getListAllItems(key));
    }

    @Test
    void hashes() {
        String key = PREFIX + "hash";
        redisService.hset(key, "a", "x");
        redisService.hsetAll(key, Map.of("b", "2", "c", "3"));
        assertEquals("x", redisService.hget(key, "a"));
        assertEquals(2L, redisService.hgetAsLong(key, "b"));
        assertNull(redisService.hgetAsLong(key, "missing"));
        assertEquals(Map.of("a", "x", "b", "2", "c", "3"), redisService.hgetAll(key));
    }

    @Test
    void keysAndExpiry() {
        String a = PREFIX + "a", b = PREFIX + "b", c = PREFIX + "c", d = PREFIX + "d";
        redisService.multiSet(Map.of(a, "1", b, "1", c, "1", d, "1"));
        // -1 is Redis's reply for a key that exists with no expiry.
        assertEquals(-1L, redisService.getExpire(a));
        redisService.expire(a, 100, TimeUnit.SECONDS);
        // Above 90 rather than exactly 100, leaving room for elapsed time and rounding.
        assertTrue(redisService.getExpire(a) > 90);
        // epoch milliseconds: 50 s from now, not 50 years
        redisService.expireAt(b, System.currentTimeMillis() + 50_000);
        long ttl = redisService.getExpire(b);
        assertTrue(ttl > 40 && ttl <= 50, "ttl " + ttl);
        redisService.deleteKey(a);
        assertFalse(redisService.hasKey(a));
        assertTrue(redisService.hasKey(b));
        redisService.deleteKeys(b, c, d);
        assertFalse(redisService.hasKey(b) || redisService.hasKey(c) || redisService.hasKey(d));
    }

    @Test
    void scripts() {
        String key = PREFIX + "script";
        // INCRBY on a missing key with ARGV "4" returns 4 as a Long and stores "4".
        Long result = redisService.execute(new DefaultRedisScript<>(
                "return redis.call('incrby', KEYS[1], ARGV[1])", Long.class), List.of(key), "4");
        assertEquals(4L, result);
        assertEquals("4", redisService.executeInRedis(
                (RedisCallback<String>) connection -> new String(connection.get(key.getBytes()))));
    }

    @Test
    void keyLocks() throws Exception {
        String key = PREFIX + "lock", other = PREFIX + "other";
        assertTrue(redisService.tryLock(key));
        // The test expects the default hold to exceed 25 seconds.
        assertTrue(redisService.getExpire(key) > 25);
        assertFalse(redisService.tryLock(key));
        assertFalse(redisService.tryLock(key, 1, TimeUnit.SECONDS));
        redisService.unLock(key);
        assertTrue(redisService.tryLock(key, 1, TimeUnit.SECONDS));
        // waits out the one-second holder, then holds the key for ten
        assertTrue(redisService.tryLock(key, 10, TimeUnit.SECONDS, 3, TimeUnit.SECONDS));
        assertTrue(redisService.getExpire(key) > 5);
        redisService.lock(other);
        assertTrue(redisService.getExpire(other) > 25);
        redisService.unLock(List.of(key, other));
        assertFalse(redisService.hasKey(key) || redisService.hasKey(other));
    }

    @Test
    void tokenLocks() throws Exception {
        String key = PREFIX + "token";
        AtomicBoolean otherRelease = new AtomicBoolean();
        // built before the lock is taken, so it does not inherit the holder's token
        Thread other = new Thread(() -> otherRelease.set(redisService.releaseLockByNXPX(key)));
        assertTrue(redisService.lockByNXPX(key, 10_000));
        other.start();
        other.join();
        // The release from the other thread is expected to report true, yet the key must survive
        // it; only the holder's own release deletes it.
        assertTrue(otherRelease.get());
        assertTrue(redisService.hasKey(key));
        assertTrue(redisService.releaseLockByNXPX(key));
        assertFalse(redisService.hasKey(key));

        assertTrue(redisService.lockByNXPX(key, 300));
        assertFalse(redisService.lockByNXPX(key, 10_000));
        // The test expects 20 and 50 to let the retrying overload outlast the 300 hold (20 × 50 =
        // 1000, past 300), while 2 and 50 (100) stay far short of the new 10_000 hold.
        assertTrue(redisService.lockByNXPX(key, 10_000, 20, 50));
        assertFalse(redisService.lockByNXPX(key, 10_000, 2, 50));
        // neither the failed attempts nor a second key replace the token the key was taken with
        assertTrue(redisService.lockByNXPX(PREFIX + "second", 10_000));
        assertTrue(redisService.releaseLockByNXPX(key));
        assertFalse(redisService.hasKey(key));
    }

    @Test
    void transactions() {
        String key = PREFIX + "multi";
        RedisConnectionFactory factory = redisTemplate.getConnectionFactory();
        RedisConnectionUtils.bindConnection(factory);
        try {
            // The bound connection keeps MULTI, the queued commands and EXEC on one connection;
            // without it each template call could take its own connection and nothing would be
            // queued.
            redisService.multi();
            redisService.set(key, "1");
            // queued, so no result until EXEC
            assertNull(redisService.incr(key));
            redisService.exec();
        } finally {
            RedisConnectionUtils.unbindConnection(factory);
        }
        // EXEC ran SET "1" then INCR, so the stored value is "2".
        assertEquals("2", redisService.get(key));
    }

    @Test
    void geo() {
        String key = PREFIX + "geo";
        // Each geoAdd overload adds one new member and returns 1, the count added.
        assertEquals(1L, redisService.geoAdd(key, new Point(13.361389, 38.115556), "Palermo"));
        assertEquals(1L, redisService.geoAdd(key, new GeoLocation<>("Catania", new Point(15.087269, 37.502669))));
        assertEquals(1L, redisService.geoAdd(key, Map.of("Rome", new Point(12.496366, 41.902783))));
        assertEquals(1L, redisService.geoAdd(key, List.of(new GeoLocation<>("Naples", new Point(14.2681, 40.8518)))));
        // The default metric is metres: 166274.15 m is the 166.27 km checked next.
        assertEquals(166274.15, redisService.geoDistance(key, "Palermo", "Catania").getValue(), 0.01);
        assertEquals(166.27, redisService.geoDistance(key, "Palermo", "Catania", Metrics.KILOMETERS).getValue(), 0.01);
        assertEquals(List.of("sqc8b49rny0"), redisService.geoHash(key, "Palermo"));
        // Point x is longitude, so Catania reads back with x = 15.087269 within Redis's stored
        // precision.
        assertEquals(15.087269, redisService.geoPosition(key, "Catania").get(0).getX(), 1e-5);

        Circle near = new Circle(new Point(15, 37), new Distance(200, Metrics.KILOMETERS));
        // Two of the four members are expected within 200 km of the centre.
        assertEquals(2, redisService.geoRadius(key, near).getContent().size());
        GeoResults<GeoLocation<String>> sorted = redisService.geoRadius(key, near,
                GeoRadiusCommandArgs.newGeoRadiusArgs().includeDistance().sortAscending());
        // sortAscending puts the nearest first and includeDistance fills its distance, 56.44 in
        // the circle's kilometres.
        assertEquals("Catania", sorted.getContent().get(0).getContent().getName());
        assertEquals(56.44, sorted.getContent().get(0).getDistance().getValue(), 0.01);
        assertEquals(2L, redisService.geoRemove(key, "Rome", "Naples"));
    }
}
