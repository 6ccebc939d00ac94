/*
 * Holds in memory the set of entity keys for each resource name, and answers whether an entity may
 * use a resource. A replacement fills a staging set and then swaps it in under a write lock.
 * Lookups take the read lock only while a staging entry exists for that resource.
 */
package com.ixtavan.yunying.hag.repository;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.util.BizUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.stereotype.Repository;

/**
 * 数据存储在内存中
 */
@Repository("memRepository")
public class MemStoreRepository implements StoreRepository {
    
    // resource -> entities
    private static final Map<String, Set<String>> ENTITIES_BY_RESOURCE = new ConcurrentHashMap<String, Set<String>>();
    
    // 临时存储数据
    private static final Map<String, Set<String>> TMP_ENTITIES_BY_RESOURCE = new ConcurrentHashMap<String, Set<String>>();

    // 用于提交事物时加锁，保持和数据库存储类似事物的效果
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Stages an empty set, which makes the resource show as mid-replacement to readers.
     */
    public void beginReplaceTransaction(String resource) {
        TMP_ENTITIES_BY_RESOURCE.put(resource, new HashSet<String>(0));
    }

    /**
     * Swaps in the staged set and drops its staging entry under the write lock, so a reader
     * holding the read lock sees either the old set or the new one.
     */
    public void commitReplaceTransaction(String resource) {
        try {
            lock.writeLock().lock();
            ENTITIES_BY_RESOURCE.remove(resource);
            ENTITIES_BY_RESOURCE.put(resource, TMP_ENTITIES_BY_RESOURCE.get(resource));
            TMP_ENTITIES_BY_RESOURCE.remove(resource);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void replaceEntityResourceMap(List<Entity> entities, String resource) {
        beginReplaceTransaction(resource);
        // Replaces the staged set with a concurrent one sized to the entity count.
        TMP_ENTITIES_BY_RESOURCE.put(resource, ConcurrentHashMap.newKeySet(entities.size()));
        for (Entity entity : entities) {
            TMP_ENTITIES_BY_RESOURCE.get(resource).add(BizUtil.getEntityKey(entity));
        }
        commitReplaceTransaction(resource);
    }

    @Override
    public boolean doesEntityHasResource(Entity entity, String resource) {
        boolean islock = false;
        try {
            // 仅在替换进行中时加读锁
            if (TMP_ENTITIES_BY_RESOURCE.containsKey(resource)) {
                lock.readLock().lock();
                islock = true;
            }
            return ENTITIES_BY_RESOURCE.containsKey(resource) ? 
                    ENTITIES_BY_RESOURCE.get(resource).contains(BizUtil.getEntityKey(entity)) : true;
        } finally {
            if (islock) {
                lock.readLock().unlock();
            }
        }
    }

    /**
     * Only affects a resource that is already mapped; an unmapped resource stays unmapped.
     */
    public void removeEntityResource(Entity entity, String resource) {
        if (ENTITIES_BY_RESOURCE.containsKey(resource)) {
            ENTITIES_BY_RESOURCE.get(resource).remove(BizUtil.getEntityKey(entity));
        }
    }

    /**
     * Returns the stored set itself, or null if the resource was never replaced.
     */
    @Override
    public Collection<String> getResourceEntities(String reource) {
        return ENTITIES_BY_RESOURCE.get(reource);
    }
    
}
