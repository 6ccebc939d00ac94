/*
 * Data access for entity-resource mappings: the shared soft-delete operations plus bulk removal by
 * resource, batch removal of pairs, live entity counts per resource, and pairs changed since a
 * timestamp.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.EntityResourceMap;
import com.ixtavan.yunying.hag.dal.bo.admin.EntityResourceMapTime;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EntityResourceMapDao extends BasicDao<EntityResourceMap>, EntityResourceMapReadonlyDao {

    public int delEntityResourceMapsByResourceIds(Set<Long> resourceIds);

    public void batchDelete(Collection<EntityResourceMap> ermList);

    public Map<Long, Long> getEntityCountByResource(Collection<Long> resourceIds);

    public List<EntityResourceMapTime> queryByVersion(Long resourceId, Timestamp version);

}
