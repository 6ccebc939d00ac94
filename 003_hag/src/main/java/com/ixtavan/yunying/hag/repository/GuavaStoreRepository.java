/*
 * Caches entity-to-resource and resource-to-entity lookups from a read-only DAO in two
 * size-bounded Guava loading caches. Entries load lazily on the first get: the entity cache turns
 * the key back into an entity and asks the DAO for its resources, and the resource cache turns
 * each entity found into a key. replaceEntityResourceMap invalidates both directions for one
 * resource and reloads the given entities, while removeEntityResource edits only the cached copy.
 * init must run before any other method, because both cache fields stay null until then.
 */
package com.ixtavan.yunying.hag.repository;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.dao.EntityReadonlyDao;
import com.ixtavan.yunying.hag.util.BizUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository("guavaRepository")
public class GuavaStoreRepository implements StoreRepository {
	@Autowired
	private EntityReadonlyDao entityReadonlyDao;

	/**
	 * Upper bound on cached entities; it also caps how many entities replaceEntityResourceMap
	 * reloads.
	 */
	@Value("${hag.cache.size:1000000}")
	private int size;

	@Value("${hag.resource_cache.size:100}")
	private int resourceCacheSize;

	private LoadingCache<String, Set<String>> resourcesByEntity;

	private LoadingCache<String, Set<String>> entitiesByResource;

	private static final Logger LOGGER = LoggerFactory.getLogger(GuavaStoreRepository.class);

	@PostConstruct
	public void init() {
		// The caches are built here rather than at declaration because the @Value sizes are
		// injected only after construction.
		resourcesByEntity = CacheBuilder.newBuilder().maximumSize(size).build(new CacheLoader<String, Set<String>>() {
			@Override
			public Set<String> load(String key) throws Exception {
				Entity e = BizUtil.getEntityByKey(key);
				Set<String> resources = entityReadonlyDao.getEntityResources(e.getName(), e.getType());
				// A null DAO result is cached as an empty set, so callers never see null and the
				// DAO is not asked again for that key until eviction.
				return resources == null ? new HashSet<String>() : resources;
			}
		});
		entitiesByResource = CacheBuilder.newBuilder().maximumSize(resourceCacheSize)
				.build(new CacheLoader<String, Set<String>>() {

					@Override
					public Set<String> load(String key) throws Exception {
						List<Entity> entities = entityReadonlyDao.getEntitiesHavingResource(key);
						Set<String> result = new HashSet<String>(entities.size());
						for (Entity entity : entities) {
							result.add(BizUtil.getEntityKey(entity));
						}
						return result;
					}
				});
	}

	@Override
	public void replaceEntityResourceMap(List<Entity> entities, String resource) {
		entitiesByResource.invalidate(resource);
		try {
			// Scans only the entities cached now and drops those whose resources include this
			// resource, so their next access reloads from the DAO.
			for (String k : resourcesByEntity.asMap().keySet()) {
				if (resourcesByEntity.get(k).contains(resource)) {
					resourcesByEntity.invalidate(k);
				}
			}
			// Reloads at most size entities; with size 1000000 and 3 entities, all 3 are
			// invalidated and then fetched, since invalidating first makes get call the loader
			// instead of returning the cached set.
			for (int i = 0; i < (entities.size() > size ? size : entities.size()); i++) {
				resourcesByEntity.invalidate(BizUtil.getEntityKey(entities.get(i)));
				resourcesByEntity.get(BizUtil.getEntityKey(entities.get(i)));
			}
		} catch (ExecutionException e) {
			LOGGER.error("Error while try to add entity resource", e);
			throw new IllegalStateException("Error while try to replace entity resource map of " + resource, e);
		}
	}

	@Override
	public boolean doesEntityHasResource(Entity entity, String resource) {
		try {
			// A failed load is logged and the entity is reported as lacking the resource.
			return resourcesByEntity.get(BizUtil.getEntityKey(entity)).contains(resource);
		} catch (ExecutionException e) {
			LOGGER.error("Error while try to get data from guava cache", e);
			return false;
		}
	}

	public void removeEntityResource(Entity entity, String resource) {
		try {
			// Caches a copy without the resource, leaving the set that readers may hold untouched and
			// the DAO as it is, so the removal is gone once the entry is evicted or reloaded.
			String key = BizUtil.getEntityKey(entity);
			Set<String> resources = new HashSet<String>(resourcesByEntity.get(key));
			resources.remove(resource);
			resourcesByEntity.put(key, resources);
		} catch (ExecutionException e) {
			LOGGER.error("Error while try to remov entity resource", e);
		}
	}

	@Override
	public Collection<String> getResourceEntities(String resource) {
		try {
			return entitiesByResource.get(resource);
		} catch (ExecutionException e) {
			LOGGER.error("Error while try to getResourceEntities", e);
		}
		// Returns null, not an empty collection, when loading fails.
		return null;
	}
	
	public EntityReadonlyDao getEntityReadonlyDao() {
		return entityReadonlyDao;
	}

	/**
	 * Only later loads use the new DAO; entries already cached stay as they are.
	 */
	public void setEntityReadonlyDao(EntityReadonlyDao entityReadonlyDao) {
		this.entityReadonlyDao = entityReadonlyDao;
	}
}
