/*
 * Adds entity-specific reads to the basic lookups: entities holding a resource, ids for names of
 * one type, and an entity's resources.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.Entity;

import java.util.List;
import java.util.Set;

public interface EntityReadonlyDao extends BasicReadonlyDao<Entity> {

	List<Entity> getEntitiesHavingResource(String resource);

	List<Long> getEntityIdsByNamesAndType(Set<String> names, int type);

	Set<String> getEntityResources(String name, int type);

}
