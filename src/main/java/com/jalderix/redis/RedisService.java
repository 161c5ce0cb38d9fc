package com.jalderix.redis;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.core.GeoOperations;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Component;
import org.springframework.util.NumberUtils;
import org.springframework.util.StringUtils;

@Configuration
@Component
public class RedisService {
	
	private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * TransmittableThreadLocal carries the value into child and pooled threads that inherit it, so
     * releaseLockByNXPX there can match the value set by the parent.
     */
    private TransmittableThreadLocal<String> lockFlag = new TransmittableThreadLocal<>();

	@Autowired
	private RedisTemplate<String, String> redisTemplate;
	
	private ValueOperations<String, String> valueOps;
    
    private ListOperations<String, String> listOps;
    
    private HashOperations<String, String, String> hashOps;
    
    private SetOperations<String, String> setOps;
    
    private ZSetOperations<String, String> zSetOps;

    private GeoOperations<String, String> geoOps;
    
    @PostConstruct // 等同于配置文件中的init-method方法
    public void init() {
        // key
        valueOps = redisTemplate.opsForValue();
        // 列表
        listOps = redisTemplate.opsForList();
        
        // Operation views are fetched once after injection; every method below relies on init
        // having run, otherwise the fields are null.
        hashOps=redisTemplate.opsForHash();
        // set
        setOps = redisTemplate.opsForSet();
        // zset
        zSetOps = redisTemplate.opsForZSet();

        // geo
        geoOps = redisTemplate.opsForGeo();
    }
    
    
    /**
     * 根据key获取值
     * @param key
     * @return
     */
    public String get(String key) {
        return valueOps.get(key);
    }
    
    
    /**
     * 根据key获取值
     * 
     * @param key
     * @return
     */
    public Long getAsLong(String key) {
        String value = valueOps.get(key);
        // A missing key gives null; a non-numeric value makes parseNumber throw
        // IllegalArgumentException.
        return value == null ? null : NumberUtils.parseNumber(value, Long.class);
    }
    
    
    /**
     * 返回指定keys
     */
    public List<String> multiGet(Collection<String> keys) {
        return valueOps.multiGet(keys);
    }

    
    /**
     * 将值value关联到key
     * @param key
     * @param value
     */
    public void set(String key, String value) {
        valueOps.set(key, value);
    }
    /**
     * 原子性添加
     * @param key
     * @param value
     */
    public Boolean setNx(String key, String value) {
        return valueOps.setIfAbsent(key, value);
    }
    
    
    /**
     * 将值value关联到key，并设置key的生存时间
     * @param key
     * @param value
     * @param timeout 过期时间
     * @param timeUnit 时间单位
     */
    public void set(String key, String value, long timeout, TimeUnit timeUnit) {
        valueOps.set(key, value, timeout, timeUnit);
    }
    
    
    /**
     * 只有key不存在时设置key的值
     * @param key
     * @param value
     * @return  之前已经存在返回false,不存在返回true
     */
    public Boolean setIfAbsent(String key, String value) {
        return valueOps.setIfAbsent(key, value);
    }
    
    
    /**
     * 只有key不存在时设置key的值，并设置key的生存时间
     * @param key
     * @param value
     * @param timeout
     * @param timeUnit
     * @return  之前已经存在返回false,不存在返回true
     */
    public Boolean setIfAbsent(String key, String value, long timeout, TimeUnit timeUnit) {
        return valueOps.setIfAbsent(key, value, timeout, timeUnit);
    }
    
    
    /**
     * 批量添加 等同于调用set方法
     * @param keyValueMap
     */
    public void multiSet(Map<String, String> keyValueMap) {
        // Null or empty maps are skipped rather than sent as an MSET with no arguments.
        if (keyValueMap != null && keyValueMap.size() > 0) {
            valueOps.multiSet(keyValueMap);
        }
    }
    
    
    /**
     * <li>同时设置一个或多个 key-value 对，当且仅当所有给定 key 都不存在。即使只有一个给定 key 已存在，MSETNX 也会拒绝执行所有给定的 key 的设置操作。
     * <li>MSETNX 是原子性的，因此它可以用作设置多个不同 key 表示不同字段(field)的唯一性逻辑对象(unique logic object)。
     * @param keyValueMap
     */
    public void multiSetIfAbsent(Map<String, String> keyValueMap) {
        if (keyValueMap != null && keyValueMap.size() > 0) {
            // The boolean from MSETNX is dropped, so callers cannot tell whether any key was
            // written.
            valueOps.multiSetIfAbsent(keyValueMap);
        }
    }
    
    
    /**
     * 将给定key的值设为value，并返回key的旧值
     * @param key
     * @param value
     * @return
     */
    public String getAndSet(String key, String value) {
        return valueOps.getAndSet(key, value);
    }
    
    
    /**
     * 自增1 返回增长后的结果
     * @param key
     * @return
     */
    public Long incr(String key) {
        return valueOps.increment(key, 1L);
    }
    
    
    /**
     * 增长increment后的结果，也可以是负数，减少
     * @param key
     * @param increment
     * @return
     */
    public Long incrBy(String key, long increment) {
        return valueOps.increment(key, increment);
    }
    
    
    /**
     * 自减1 返回减少后的结果
     * @param key
     * @return
     */
    public Long decr(String key) {
        return valueOps.decrement(key);
    }
    
    
    /**
     * 减少decrement后的结果,也可以是负数，增加
     * @param key
     * @param decrement
     * @return
     */
    public Long decr(String key, long decrement) {
        return valueOps.decrement(key, decrement);
    }
    
    
    //****************************************************************
    // 列表(Lists)操作
    //****************************************************************
    
    /**
     * 将值value插入到列表key的表头
     * @param key
     * @param value
     */
    public void lpush(String key, String value) {
        listOps.leftPush(key, value);
    }
    
    
    /**
     * 移除并返回列表key的头元素
     * @param key 
     * @return
     */
    public String lpop(String key) {
        return listOps.leftPop(key);
    }
    
    
    /**
     * 批量插入到列表key表头
     * @param key
     * @param values
     */
    public void lpushAll(String key, String... values) {
        listOps.leftPushAll(key, values);
    }
    
    
    /**
     * 将值value插入到列表key的表尾
     * @param key
     * @param value
     */
    public void rpush(String key, String value) {
        listOps.rightPush(key, value);
    }
    
    
    /**
     * 移除并返回列表key的尾元素
     * @param key 
     * @return
     */
    public String rpop(String key) {
        return listOps.rightPop(key);
    }
    
    
    /**
     * 批量插入到列表key表尾
     * @param key
     * @param values 值列表
     */
    public void rpushAll(String key, String... values) {
        listOps.rightPushAll(key, values);
    }
    
    
    /**
     * 清空列表：将列表修剪(trim)到一个空区间，所有元素都将被删除。
     * 
     * @param key
     */
    public void clearList(String key) {
        // LTRIM with start 1 greater than stop 0 is an empty range, which makes Redis delete the
        // key.
        listOps.trim(key, 1, 0);
    }
    
    /**
     * 移除列表key下面所有为value的元素
     * @param key
     * @param value
     */
    public void lDeleteElem(String key, String value) {
        // A count of 0 removes every matching element, not only the first.
        listOps.remove(key, 0, value);
    }
    
    /**
     * 返回列表
     * @param key
     * @return
     */
    public List<String> getListAllItems(String key) {
    	// Range 0 to -1 covers first to last element; a missing key gives an empty list.
    	return listOps.range(key, 0, -1);
    }
    
    
    /**
     * 返回列表key的长度
     * @param key
     * @return 
     */
    public Long llen(String key) {
        return listOps.size(key);
    }
    
    //****************************************************************
  	// HASH操作
  	//****************************************************************
  		
    /**
   	* 获取存储在哈希表中指定字段的值
   	* @param key
   	* @param field
   	* @return
   	*/
    public String hget(String key,String field){
		return hashOps.get(key, field);
  	}
    
    
    /**
   	 * 获取存储在哈希表中指定字段的值，并转换为Long
   	 * @param key
   	 * @param field
   	 * @return
   	 */
     public Long hgetAsLong(String key, String field) {
           String value = hashOps.get(key, field);
           return value == null ? null : NumberUtils.parseNumber(value, Long.class);
     }
    
    
  	/**
  	 * 为哈希表中的字段赋值
   	 * @param key
   	 * @param field
   	 * @param value
   	 */
   	public void hset(String key,String field,String value){
   		hashOps.put(key, field, value);
   	}
   	
    
   	/**
   	 * 为哈希表中的字段赋值
   	 * @param key
   	 * @param map
   	 */
   	public void hsetAll(String key,Map<String,String> map){
   		hashOps.putAll(key, map);
   	}
   	
   	
   	/**
   	 * 返回哈希表中，所有的字段和值
   	 * @param key
   	 * @return
   	 */
   	public Map<String, String> hgetAll(String key){
   		return hashOps.entries(key);
   	}
   	    
    
    //****************************************************************
 	//start 通用操作
 	//****************************************************************
 	    
    /**
     * 判断key是否存在
     * @param key
     * @return
     */
    public Boolean hasKey(String key) {
        return redisTemplate.hasKey(key);
    }
    
    
    /**
     * 删除指定的key
     * @param key
     */
    public void deleteKey(String key) {
        redisTemplate.delete(key);
    }
    
    
    /**
     * 删除指定的多个key
     * @param keys
     */
    public void deleteKeys(String... keys) {
        this.deleteKeys(Arrays.asList(keys));
    }
    
    
    /**
     * 删除指定的一批key
     * @param keys
     */
    public void deleteKeys(Collection<String> keys) {
        redisTemplate.delete(keys);
    }
    
    
    /**
     * 返回key的有效时间
     * @param key
     * @return
     */
    public Long getExpire(String key) {
        return redisTemplate.getExpire(key);
    }
    
    /**
     * 给指定的key设置过期的绝对时间
     * @param key
     * @param date
     */
    public void expireAt(String key, Date date) {
        redisTemplate.expireAt(key, date);
    }
    
    
    /**
     * 给指定的key设置过期的时间戳
     */
    public void expireAt(String key, long expireAt) {
        // The long is epoch milliseconds as taken by Date, e.g. 1000 means one second after the
        // epoch.
        expireAt(key, new Date(expireAt));
    }
    
    
    /**
     * 给指定key设置过期时间
     * 
     * @param key
     * @param timeout
     * @param timeUnit
     */
    public void expire(String key, long timeout, TimeUnit timeUnit) {
        redisTemplate.expire(key, timeout, timeUnit);
    }
    
    
    /**
     * lua脚本
     */
    public <T> T execute(RedisScript<T> redisScript, List<String> keys, Object... args) {
        return redisTemplate.execute(redisScript, keys, args);
    }
    
    
    /**
     * 执行命令，如果是redis集群模式的话，不能通过该方法来执行，因为无法确定key的值能作用在哪台redis节点
     * @param redisCallback
     * @param <T>
     * @return
     */
    public <T> T executeInRedis(RedisCallback<T> redisCallback){
        return redisTemplate.execute(redisCallback);
    }
    
    /**
     * 获取锁
     */
    public boolean tryLock(String key) {
        // Wait time 0 means a single SET NX attempt, with the 30-second expiry that lock(key) uses.
        return tryLock(key, 30L, TimeUnit.SECONDS, 0, TimeUnit.SECONDS);
    }

    /**
     *  改用nx依赖设置而非set方法
     *  set:考虑到存在访问时间点发生问题，有可能把正在使用的锁清空
     *  setnx：设置时设置失效时间和设置值为原子操作
     */
    private boolean setRedisNXPX(String key, long expire) {
        // Dashes are stripped, leaving a 32-character hex token; the thread keeps the token it
        // already has, so a failed attempt or a second key does not replace it.
        String uuid = lockFlag.get() != null ? lockFlag.get() : UUID.randomUUID().toString().replace("-", "");
        lockFlag.set(uuid);
        try {
            // SET with NX and PX in one command, so value and expiry cannot be split by a crash
            // between two calls.
            boolean result = valueOps.setIfAbsent(key, uuid, expire,
                    TimeUnit.MILLISECONDS);
            logger.info("lock key {} [{}] : ", key, result);
            return result;
        } catch (Exception e) {
            // Connection errors are logged and reported as "not acquired" instead of propagating.
            logger.error("set redis occured an exception", e);
        }
        return false;
    }

    public boolean lockByNXPX(String key, long expire) {
        return lockByNXPX(key, expire, 0, 0);
    }

    public boolean lockByNXPX(String key, long expire, int retryTimes, long sleepMillis) {
        boolean result = setRedisNXPX(key, expire);
        //当获取锁失败，进行重试操作；
        //重试次数大于0且线程未中断，进行重试操作
        while (!Thread.currentThread().isInterrupted() && !result && retryTimes-- > 0) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                //线程中断时，退出重试操作
                Thread.currentThread().interrupt();
                logger.error("获取Redis锁失败，将线程挂起。key: {} - expire: {} - retryTimes: {} - sleepMillis: {}",
                        key, expire, retryTimes, sleepMillis);
                return false;
            }
            result = setRedisNXPX(key, expire);
        }
        return result;
    }

    public boolean releaseLockByNXPX(String key) {
        try {
            // Read and delete are separate commands, so the key can expire and be re-taken between
            // them.
            String val = get(key);
            if (!StringUtils.isEmpty(val)) {
                // Only the thread (or TTL-inheriting child) whose token matches deletes the key; a
                // mismatch still returns true.
                if (val.equals(lockFlag.get())) {
                    deleteKey(key);
                    logger.info("release lock ：{} [{}]", key);
                }
            }
            return true;
        }catch (Exception e){
            logger.error("release lock occured an exception", e);
        }
        return false;
    }

    /**
     * 获取锁，锁过期时间与等待时间相同
     *
     * @param key
     * @param timeout      锁过期时间及等待锁的时间
     * @param timeUnit
     */
    public boolean tryLock(String key, long timeout, TimeUnit timeUnit) {
        // Uses timeout for both the key TTL and the wait, e.g. 5 s holds the key 5 s and waits at
        // most 5 s.
        return tryLock(key, timeout, timeUnit, timeout, timeUnit);
    }

    /**
     * 获得 lock.
     * 实现思路: 主要是使用了redis 的setnx命令,缓存了锁.
     * reids缓存的key和value都是锁名.
     * <p>执行过程:
     * <ol>
     * <li>通过setnx尝试设置某个key的值,成功(当前没有这个锁)则返回,成功获得锁
     * <li>锁已经存在则每隔300毫秒重试,直到超过等待时间
     * </ol>
     *
     * @param key 锁名称
     * @param lockTime       锁过期时间，加锁成功后自动解锁的时间
     * @param lockUnit  锁过期时间的单位
     * @param waitTime   阻塞等待锁的时间，0：不等待
     * @param waitUnit  等待锁时间的单位
     * @return 是否获取到锁资源, true获取到锁资源, false没有获取到锁资源
     */
    public boolean tryLock(String key, long lockTime, TimeUnit lockUnit, long waitTime, TimeUnit waitUnit) {
        try {
            long nano = System.nanoTime();
            do {
                logger.debug("try lock key: " + key);
                // The key itself is stored as the value, so the value cannot tell holders apart
                // and any caller of unLock can delete it.
                boolean result = valueOps.setIfAbsent(key, key, lockTime, lockUnit);
                if (result) {
                    logger.debug("get lock, key: " + key + " , expire in " + lockTime + " " + lockUnit + ".");
                    return Boolean.TRUE;
                } else {
                    if (logger.isDebugEnabled()) {
                        // The extra GET is issued only when debug logging is on.
                        String desc = get(key);
                        logger.debug("key: " + key + " locked by another business：" + desc);
                    }
                }
                // With waitTime 0 the method returns after the single attempt, before any sleep.
                if (waitTime == 0) {
                    //获取不到锁直接返回，表示可以去获取其他资源
                    return Boolean.FALSE;
                }

                //进入这里，表示需要阻塞等待锁资源
                Thread.sleep(300);
            } while ((System.nanoTime() - nano) < waitUnit.toNanos(waitTime));

            return Boolean.FALSE;
        } catch (Exception e) {
            // Any failure, including an interrupt during the sleep, is logged and reported as
            // false.
            logger.error(e.getMessage(), e);
        }
        return Boolean.FALSE;
    }

    
    public void lock(String key) {
    	// Default TTL of 30 seconds for the blocking form.
		lock(key, 30L);
	}

    /**
     * <li>获得锁,若没有获得就每隔300毫秒重试,一直阻塞直到获得锁.
     * <li>线程被中断或发生异常时记录日志并直接返回.
     * @param key 锁名称
     * @param seconds   锁过期时间，单位秒
     */
    public void lock(String key,long seconds) {
        try {
            do {
                logger.debug("lock key: " + key);
                // Blocks with no time limit; the only ways out are acquiring the key or an
                // exception, which is logged and swallowed, so callers cannot tell whether they
                // hold the lock.
                boolean result = valueOps.setIfAbsent(key, key, seconds, TimeUnit.SECONDS);
                if (result) {
                    logger.debug("get lock, key: " + key + " , expire in " + seconds + " seconds.");
                    break;
                } else {
                    if (logger.isDebugEnabled()) {
                        String desc = get(key);
                        logger.debug("key: " + key + " locked by another business：" + desc);
                    }
                }
                //进入这里，表示需要阻塞等待锁资源
                Thread.sleep(300);
            } while (true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    /**
     * Redis 解锁.
     *
     * @param key 锁名称
     */
    public void unLock(String key) {
        // Deletes unconditionally without checking the value, so it also removes a lock held by
        // someone else.
        deleteKey(key);
    }

    /**
     * 释放缓存
     *
     * @param keys
     */
    public void unLock(List<String> keys) {
        try {
            deleteKeys(keys);
            logger.debug("release lock, keys :{}", keys);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    // 开启事务支持 
    public void multi() { 
    	// MULTI and EXEC go through the template separately and are issued on one connection only
    	// when the template binds one to the thread, as with transaction support enabled.
    	redisTemplate.multi(); 
    } 
    //批量提交
    public void exec(){
    	redisTemplate.exec();
    }

	public Long geoAdd(String key, Point point, String member) {
		return geoOps.add(key, point, member);
	}
	
	public Long geoAdd(String key, RedisGeoCommands.GeoLocation<String> location) {
		return geoOps.add(key, location);
	}

	public Long geoAdd(String key, Map<String, Point> memberCoordinateMap) {
		return geoOps.add(key, memberCoordinateMap);
	}

	public Long geoAdd(String key, Iterable<RedisGeoCommands.GeoLocation<String>> locations) {
		return geoOps.add(key, locations);
	}
	// 忽略 Metric
	public Distance geoDistance(String key, String member1, String member2) {
		return geoOps.distance(key, member1, member2);
	}
	// 带上度量单位计算距离
	public Distance geoDistance(String key, String member1, String member2, Metric metric) {
		return geoOps.distance(key, member1, member2, metric);
	}

	public List<String> geoHash(String key, String... members) {
		return geoOps.hash(key, members);
	}

	
	public List<Point> geoPosition(String key, String... members) {
		return geoOps.position(key, members);
	}

	/**
	 * 查询指定圆形范围内的地理信息
	 * @param key 
	 * @param within 圆形范围
	 * @return
	 */
	public GeoResults<RedisGeoCommands.GeoLocation<String>> geoRadius(String key, Circle within) {
		return geoOps.radius(key, within);
	}

	/**
	 * 查询指定圆形范围内的地理信息，并支持查询参数
	 * @param key
	 * @param within 圆形范围
	 * @param args 查询参数
	 * @return
	 */
	public GeoResults<RedisGeoCommands.GeoLocation<String>> geoRadius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
		return geoOps.radius(key, within, args);
	}

	public Long geoRemove(String key, String... members) {
		return geoOps.remove(key, members);
	}


}
