/*
 * Adds reads over entity-to-resource mappings: mappings grouped by resource id for a batch of ids,
 * and a check whether a named entity of a given type has a resource.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.EntityResourceMap;

import java.util.Collection;
import java.util.Map;

public interface EntityResourceMapReadonlyDao extends BasicReadonlyDao<EntityResourceMap> {

	Map<Long, Collection<EntityResourceMap>> getEntityResourceMapByResourceIds(Collection<Long> resourceIds);

	boolean existsEntityResourceMap(String entityName, int entityType, String resource);

}
