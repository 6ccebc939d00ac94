/*
 * Keeps each resource's set of entity keys in a Redis hash whose fields are the entity keys, and
 * answers membership and listing queries from it. A resource's entities are replaced by writing
 * the full new set into the inactive one of two keys (suffix "_0" or "_1"), then committing.
 * Commit flips the resource's active suffix under the write lock and deletes the old hash. While a
 * resource is marked as in a transaction, readers take the read lock, so they do not run during
 * the flip. A failed membership lookup falls back to the database DAO. The pool is only built when
 * `hag.repository` is "redisRepository".
 */
package com.ixtavan.yunying.hag.repository;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapReadonlyDao;
import com.ixtavan.yunying.hag.util.BizUtil;
import com.google.common.collect.Maps;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Repository("redisRepository")
public class RedisStoreRepository implements StoreRepository {

	private ShardedJedisPool jedisPool;

	@Value("${redis.host}")
	private String host;

	@Value("${redis.port:6379}")
	private int port;

	@Value("${redis.password:#{null}}")
	private String password;

	@Value("${redis.timeout:3000}")
	private int timeout;

	@Value("${redis.max_idle:30000}")
	private int maxIdle;

	@Value("${redis.default.db:0}")
	private int db;

	@Value("${redis.max_retry:5}")
	private int maxRetry;

	@Value("${hag.repository:guavaRepository}")
	private String respository;

	/**
	 * Active suffix per resource, kept only in this process's memory; a resource with no entry is
	 * treated as "_0".
	 */
	private Map<String, String> suffixMap = Maps.newConcurrentMap();
	/**
	 * Fair lock: the write lock is taken only by commit, the read lock only by readers of a
	 * resource currently in `transactionResources`.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(true);
	/**
	 * Resources whose replacement is in progress; readers use it to decide whether to take the
	 * read lock.
	 */
	private Set<String> transactionResources = new CopyOnWriteArraySet<String>();
	@Autowired
	private EntityResourceMapReadonlyDao entityResourceMapDao;

	private static final Logger LOGGER = LoggerFactory.getLogger(RedisStoreRepository.class);

	@PostConstruct
	public void init() throws URISyntaxException {
		if(!StringUtils.equals("redisRepository", respository))
			return;
		GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
		poolConfig.setMaxIdle(maxIdle);
        poolConfig.setTestOnBorrow(true);
        StringBuilder uri = new StringBuilder("redis://");
        if (StringUtils.isNotBlank(password)) {
            uri.append(":").append(password).append("@");
        }
        uri.append(host).append(":");
        uri.append(port).append("/");
        uri.append(db);
        JedisShardInfo shardInfo = new JedisShardInfo(uri.toString());
        jedisPool = new ShardedJedisPool(poolConfig, Arrays.asList(shardInfo));
	}

	public void beginReplaceTransaction(String resource) {
		transactionResources.add(resource);
	}

	public void rollbackReplaceTransaction(String resource) {
		transactionResources.remove(resource);
	}

	public void commitReplaceTransaction(String resource) {
		LOGGER.info("Commit transaction {}", resource);
		ShardedJedis jedis = getResource();
		try {
			lock.writeLock().lock();
			// Switch first, then delete: after the flip the switch key names the previous live
			// hash, so the stale data is removed. Example: active "_0", new data in "_1"; the flip
			// makes "_1" active and "_0" is deleted.
			switchSuffix(resource);
			jedis.del(getSwitchResourceKey(resource));
		} catch (Exception e) {
			// the lock is released and the transaction ended in finally
			LOGGER.error("Error while commit transaction " + resource, e);
		} finally {
			// Clearing the mark in finally means readers stop locking even when the commit failed.
			transactionResources.remove(resource);
			returnResource(jedis);
			lock.writeLock().unlock();
		}
	}

	@Override
	public void replaceEntityResourceMap(final List<Entity> entities, final String resource) {
		LOGGER.info("Try to get a jedis from pool");
		boolean success = false;
		ShardedJedis jedis = getResource();
		try {
			LOGGER.info("Try to generate entity resource map");
			Map<String, String> flagByEntity = new HashMap<String, String>();
			// The empty field keeps the hash non-empty, so the key exists even when `entities` is
			// empty; readers drop it again.
			flagByEntity.put("", "");
			for (Entity entity : entities) {
				flagByEntity.put(BizUtil.getEntityKey(entity), "");
			}
			// Each attempt marks the transaction and writes into the inactive key; a failure
			// unmarks it and waits a random 0–999 ms before retrying.
			for (int i = 0; i < maxRetry; i++) {
				try {
					LOGGER.info("Begin replace transaction");
					beginReplaceTransaction(resource);
					jedis.hmset(getSwitchResourceKey(resource), flagByEntity);
					success = true;
					break;
				} catch (Exception e) {
					LOGGER.warn("Error while try to set tmp entity resource map, will rollback and retry after some time.", e);
					rollbackReplaceTransaction(resource);
					try {
						Thread.sleep(new Random().nextInt(1000));
					} catch (InterruptedException e1) {
						// Restores the interrupt flag and stops retrying, so `success` stays false
						// and no commit happens.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			// The connection goes back to the pool before committing, because commit borrows its
			// own.
			returnResource(jedis);
		}
		if (success)
			commitReplaceTransaction(resource);
		else
			LOGGER.error("Can't set entity resource map after {} retrys, the update will not effect, please see the warning log and trigger manual again.", maxRetry);
	}

	@Override
	public boolean doesEntityHasResource(Entity entity, String resource) {
		ShardedJedis jedis = null;
		boolean islock = false;
		try {
			jedis = getResource();
			// The read lock is taken only during a replacement; `islock` ensures finally unlocks
			// only what was locked.
			if (transactionResources.contains(resource)) {
				lock.readLock().lock();
				islock = true;
			}
			return jedis.hexists(getResourceKey(resource), BizUtil.getEntityKey(entity));
		} catch (Exception e) {
			// Any failure, including failing to borrow a connection, is answered from the database
			// instead of Redis.
			return doesEntityHasResourceException(entity, resource);
		} finally {
			if (islock)
				lock.readLock().unlock();
			if (jedis != null)
				returnResource(jedis);
		}
	}

	@Override
	public Collection<String> getResourceEntities(String resource) {
		// Unlike the membership check, this has no database fallback, so Redis errors reach the
		// caller.
		ShardedJedis jedis = getResource();
		boolean islock = false;
		try {
			if (transactionResources.contains(resource)) {
				lock.readLock().lock();
				islock = true;
			}
			Set<String> entities = jedis.hkeys(getResourceKey(resource));
			// the placeholder field that keeps an empty map's key is no entity
			entities.remove("");
			return entities;
		}finally{
			if (islock)
				lock.readLock().unlock();
			returnResource(jedis);	
		}
		
	}

	public void removeEntityResource(Entity entity, String resource) {
		ShardedJedis jedis = getResource();
		try {
			jedis.hdel(getResourceKey(resource), BizUtil.getEntityKey(entity));
		} finally {
			returnResource(jedis);
		}
	}

	public void setJedisPool(ShardedJedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	private ShardedJedis getResource() {
		return jedisPool.getResource();
	}

	private void returnResource(ShardedJedis jedis) {
		jedis.close();
	}

	public void setEntityResourceMapDao(EntityResourceMapReadonlyDao entityResourceMapDao) {
		this.entityResourceMapDao = entityResourceMapDao;
	}

	/**
	 * Protected, so a subclass can replace the fallback used when Redis fails.
	 */
	protected boolean doesEntityHasResourceException(Entity entity, String resource) {
		LOGGER.warn("Redis service is down, using db instead!!!");
		return entityResourceMapDao.existsEntityResourceMap(entity.getName(), entity.getType(),
		        resource);
	}

	private String getSuffix(String resource) {
		String suffix = suffixMap.get(resource);
		// The default is stored on first use, so later switches start from "_0".
		if (suffix == null) {
			suffix = "_0";
			suffixMap.put(resource, suffix);
		}
		return suffix;
	}

	// toggles between the "_0" and "_1" key suffixes
	private String getSwitchSuffix(String resource) {
		String suffix = getSuffix(resource);
		int index = Integer.parseInt(suffix.substring(suffix.length() - 1));
		// "_0" gives 1 and "_1" gives 2 % 2 = 0, so the result always names the other key.
		index = (index + 1) % 2;
		return "_" + index;
	}

	private String getResourceKey(String resource) {
		return BizUtil.getResourceKey(resource) + getSuffix(resource);
	}

	private String getSwitchResourceKey(String resource) {
		return BizUtil.getResourceKey(resource) + getSwitchSuffix(resource);
	}

	private void switchSuffix(String resource) {
		suffixMap.put(resource, getSwitchSuffix(resource));
	}
}
