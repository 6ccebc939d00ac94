/*
 * Wraps a subclass's live permission check with a stored fallback and keeps the store in step with
 * each answer. hasResource asks hasPermission first; if that throws, the stored entity-resource
 * mapping answers instead. Either way, a task queued on the instance's pool writes the answer
 * back, adding the mapping when true and removing it when false. setStoreRepository must be called
 * before hasResource, since both the fallback and the write-back use the repository.
 */
package com.ixtavan.yunying.hag.adaptor;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.repository.StoreRepository;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public abstract class AbstractPermissionAdaptor implements PermissionAdaptor {
    
    private StoreRepository storeRepository;
    private static final Logger LOGGER = Logger.getLogger(AbstractPermissionAdaptor.class);
    
    /**
     * One pool per adaptor instance, sized to the processor count; cache writes queue here and run
     * off the caller's thread, on daemon threads that do not keep the JVM alive.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    
    /**
     * Carries one write-back; it is handed to the pool through submit, so it runs as a plain
     * Runnable rather than being started as its own thread.
     */
    class ExternalPermissionCache extends Thread {
        
        private StoreRepository storeRepository;
        
        private Entity entity;
        private Resource resource;
        private boolean add;
        

        public ExternalPermissionCache(StoreRepository storeRepository, Entity entity, Resource resource, boolean add) {
            this.storeRepository = storeRepository;
            this.entity = entity;
            this.resource = resource;
            this.add = add;
        }



        @Override
        public void run() {
            if (add) {
                // A true answer replaces the entity's stored mapping for this resource name with a
                // one-element entity list.
                storeRepository.replaceEntityResourceMap(Arrays.asList(new Entity [] {entity}), resource.getName());
            } else {
                storeRepository.removeEntityResource(entity, resource.getName());
            }
        }
        
    }

    @Override
    public abstract String resource();

    @Override
    public final boolean hasResource(Object entity, Object... params) {
        boolean hasPermission = false;
        
        try {
            hasPermission = hasPermission(entity, params);
        } catch (Exception e) {
            LOGGER.error("Error while get permission from adaptor, will get from cache instead:" + e.getLocalizedMessage(), e);
            // getEntity is used so that a subclass's entity mapping decides which cached row is
            // read.
            hasPermission = storeRepository.doesEntityHasResource(getEntity(entity, params), resource());
        } finally {
            // Update the cached permission asynchronously with the result obtained above
            executorService.submit(new ExternalPermissionCache(storeRepository, getEntity(entity, params), new Resource(resource()), hasPermission));
        }
        
        return hasPermission;
        
    }
    
    @Override
    public abstract boolean hasPermission(Object entity, Object... params);
    
    /**
     * Ignores params by default; subclasses may override this to build the entity from them.
     */
    protected Entity getEntity(Object entity, Object... params) {
        return new Entity(entity);
    }

    public StoreRepository getStoreRepository() {
        return storeRepository;
    }

    public void setStoreRepository(StoreRepository storeRepository) {
        this.storeRepository = storeRepository;
    }
}
