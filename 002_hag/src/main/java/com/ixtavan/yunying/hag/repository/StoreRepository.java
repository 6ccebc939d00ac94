/*
 * Declares store operations linking entities to resource names: replace a resource's entity set,
 * test or remove one link, and list a resource's entities.
 */
package com.ixtavan.yunying.hag.repository;

import com.ixtavan.yunying.hag.dal.bo.Entity;

import java.util.Collection;
import java.util.List;

public interface StoreRepository {

	void replaceEntityResourceMap(List<Entity> newEntities, String resName);

	boolean doesEntityHasResource(Entity e, String resName);

	void removeEntityResource(Entity e, String resource);

	Collection<String> getResourceEntities(String resource);

}
