/*
 * Keeps links between entities and resources in the mapping table, keyed by the pair of entity_id
 * and resource_id and using the inherited isdel soft-delete flag. Rows map to EntityResourceMap
 * through the entityId and resourceId aliases. The base class's id- and name-based lookups are
 * replaced by UnsupportedOperationException because the selected columns carry neither. Adds are
 * upserts that revive a deleted pair, deletes only flip isdel, and the read helpers either group
 * or count live pairs per resource or return pairs changed since a timestamp.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.common.DBConf;
import com.ixtavan.yunying.hag.dal.bo.EntityResourceMap;
import com.ixtavan.yunying.hag.dal.bo.admin.EntityResourceMapTime;
import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapDao;
import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapReadonlyDao;
import com.ixtavan.yunying.hag.util.BizUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;

@Repository("entityResourceMapDao")
public class EntityResourceMapDaoImpl extends BasicDaoImpl<EntityResourceMap> implements EntityResourceMapDao, EntityResourceMapReadonlyDao {
    /**
     * Package-visible so that EntityDaoImpl can build its join SQL against the same table.
     */
    final static String TABLE_NAME = "yunying.hag_entity_resource_mapping";

    public EntityResourceMapDaoImpl() {
        super(EntityResourceMap.class);

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String selectFileds() {
        // No id or name column is selected; the aliases match the entityId and resourceId bean
        // properties used by the row mapper and by the named insert parameters.
        return " entity_id as entityId, resource_id as resourceId, isdel ";
    }

    @Override
    public long add(EntityResourceMap entityResourceMap) throws Exception {
        SqlParameterSource sqlParameterSource = new BeanPropertySqlParameterSource(
                entityResourceMap);
        // Returns the update count reported by the driver, not a generated id; an existing pair is
        // revived with isdel=0 rather than duplicated.
        return namedParameterJdbcTemplate
                .update("insert into "
                        + TABLE_NAME
                        + "(entity_id,resource_id) values(:entityId,:resourceId) on duplicate key update isdel=0",
                        sqlParameterSource);
    }

    /**
     * A mapping row belongs to an app through its resource, and both the resource and the mapping
     * must be live for the row to appear.
     */
    private final String ENTITY_RESOURCE_BY_APP_SQL = "select er.entity_id as entityId, er.resource_id as resourceId, er.isdel from " + TABLE_NAME
                                                       + " er left join yunying.hag_resource"
                                                       + " r on er.resource_id=r.id where r.app=? and r.isdel=? and er.isdel=?";

    @Override
    public List<EntityResourceMap> getByApp(String app) throws Exception {
        return jdbcTemplate.query(ENTITY_RESOURCE_BY_APP_SQL, new Object[] { app, DBConf.IS_NOT_DEL, DBConf.IS_NOT_DEL },
                new BeanPropertyRowMapper<EntityResourceMap>(getType()));
    }

    @Override
    public int delByIds(Set<Long> ids) throws Exception {
        // Mapping rows are removed through delEntityResourceMapsByResourceIds or batchDelete,
        // since the selected columns carry no id.
        throw new UnsupportedOperationException("This operation is not support in this dao impl");
    }

    @Override
    public EntityResourceMap getByName(String name) throws Exception {
        throw new UnsupportedOperationException("This operation is not support in this dao impl");
    }

    @Override
    public EntityResourceMap getById(Long id) throws Exception {
        throw new UnsupportedOperationException(
                "This operation[getById] is not support in this dao impl[EntityResourceMapDaoImpl]");

    }

    /**
     * Soft-deletes all pairs of the given resources in one statement; unlike the base class's
     * delByIds, the ids are not chunked.
     */
    private final String DEL_BY_RESOURCE_ID = "update " + TABLE_NAME + " set isdel=" + DBConf.IS_DEL
                                              + " where resource_id in (:ids);";

    @Override
    public int delEntityResourceMapsByResourceIds(Set<Long> resourceIds) {
        // Null or empty input returns 0 without a statement; otherwise the count of flagged rows
        // is returned.
        if (CollectionUtils.isNotEmpty(resourceIds))
            return namedParameterJdbcTemplate.update(DEL_BY_RESOURCE_ID, Collections.singletonMap("ids", resourceIds));
        return 0;
    }

    /**
     * Same upsert as add, applied to each element in batchAdd.
     */
    private final String ADD_SQL = "insert into " + TABLE_NAME
                                   + "(entity_id,resource_id) values(:entityId,:resourceId) on duplicate key update isdel=0";

    @Override
    public void batchAdd(Collection<EntityResourceMap> list) {
        // Each chunk from BizUtil.splitIds runs as one JDBC batch, with parameters taken from the
        // elements' entityId and resourceId properties.
        if (CollectionUtils.isNotEmpty(list)) {
            List<List<EntityResourceMap>> splitList = BizUtil.splitIds(new ArrayList<EntityResourceMap>(list));
            for (List<EntityResourceMap> split : splitList) {
                namedParameterJdbcTemplate.batchUpdate(ADD_SQL, SqlParameterSourceUtils.createBatch(split.toArray()));
            }
        }
    }

    @Override
    public List<EntityResourceMap> getByIds(List<Long> ids) throws Exception {
        throw new UnsupportedOperationException(
                "This operation[getByIds] is not support in this dao impl[EntityResourceMapDaoImpl]");
    }

    @Override
    public boolean existsByName(String name) throws Exception {
        throw new UnsupportedOperationException(
                "This operation[existsByName] is not support in this dao impl[EntityResourceMapDaoImpl]");

    }

    /**
     * Selects only live pairs, with all resource ids in a single IN list.
     */
    private final String ENTITY_RESOURCE_MAP_BY_RESOURCE_ID = "select " + selectFileds() + " from " + TABLE_NAME
                                                       +" where isdel=0 and resource_id in (:ids);";

    public Map<Long, Collection<EntityResourceMap>> getEntityResourceMapByResourceIds(Collection<Long> resourceIds) {
        Map<Long, Collection<EntityResourceMap>> result = new HashMap<Long, Collection<EntityResourceMap>>();
        // An empty IN list is not valid SQL, so no ids give the empty map.
        if (CollectionUtils.isEmpty(resourceIds)) {
            return result;
        }
        List<EntityResourceMap> list = namedParameterJdbcTemplate.query(ENTITY_RESOURCE_MAP_BY_RESOURCE_ID, Collections.singletonMap("ids", resourceIds),
                new BeanPropertyRowMapper<EntityResourceMap>(getType()));
        // Groups rows by resource id in result order, and resource ids with no live pair are
        // absent rather than mapped to an empty list. Example: rows (entity 1, resource 5), (2, 5)
        // and (3, 7) give {5: [1, 2], 7: [3]}.
        for (EntityResourceMap entityResourceMap : list) {
            if (!result.containsKey(entityResourceMap.getResourceId())) {
                result.put(entityResourceMap.getResourceId(), new ArrayList<EntityResourceMap>());
            }
            result.get(entityResourceMap.getResourceId()).add(entityResourceMap);
        }
        return result;
    }

    /**
     * Soft-deletes one pair per batch element, matched on both entityId and resourceId; a pair
     * that does not exist updates nothing.
     */
    private final String BATCH_DEL = "update " + TABLE_NAME + " set isdel=" + DBConf.IS_DEL
            + " where entity_id=:entityId and resource_id=:resourceId";

    @Override
    public void batchDelete(Collection<EntityResourceMap> ermList) {
        // Null or empty input does nothing.
        if (CollectionUtils.isNotEmpty(ermList)) {
            List<List<EntityResourceMap>> splitList = BizUtil.splitIds(new ArrayList<EntityResourceMap>(ermList));
            for (List<EntityResourceMap> split : splitList) {
                namedParameterJdbcTemplate.batchUpdate(BATCH_DEL, SqlParameterSourceUtils.createBatch(split.toArray()));
            }
        }

    }

    /**
     * The isdel filter applies to the mapping row, while the entity and the resource are matched
     * by name and type alone; a count above zero means the pair exists.
     */
    private final String EXIST_SQL = "select count(*) from " + TABLE_NAME + " er left join " + EntityDaoImpl.TABLE_NAME
            + " e on er.entity_id=e.id left join yunying.hag_resource"
            + " r on er.resource_id=r.id  where e.name=? and e.type=? and r.name=? and er.isdel=0";

    public boolean existsEntityResourceMap(String entity, int type, String resource) {
        return jdbcTemplate.query(EXIST_SQL, new Object[] { entity, type, resource }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getBigDecimal(1) != null && rs.getBigDecimal(1).intValue() > 0;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Counts live pairs per resource; a resource with no live pair produces no row.
     */
    private final String ENTITY_COUNT_BY_RECOURCE_SQL = "select resource_id,count(1) c from "
            + EntityResourceMapDaoImpl.TABLE_NAME
            + " where resource_id in (:resourceId) and isdel=:isdel group by resource_id;";

    @Override
    public Map<Long, Long> getEntityCountByResource(Collection<Long> resourceIds) {
        final Map<Long, Long> result = new HashMap<Long, Long>();
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("resourceId", resourceIds);
        params.put("isdel", DBConf.IS_NOT_DEL);
        // The query runs only for non-empty input, so null or empty ids return an empty map.
        // Example: ids {5, 7, 9}, with two live pairs for 5 and one for 7, give {5: 2, 7: 1}, and
        // 9 is absent.
        if (CollectionUtils.isNotEmpty(resourceIds)) {
            namedParameterJdbcTemplate.query(ENTITY_COUNT_BY_RECOURCE_SQL, params, new ResultSetExtractor<Void>() {
                @Override
                public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
                    while (rs.next()) {
                        Long resourceId = rs.getLong(1);
                        // The count column is read as BigDecimal and narrowed to long.
                        Long count = rs.getBigDecimal(2).longValue();
                        result.put(resourceId, count);
                    }
                    return null;
                }
            });
        }
        return result;
    }

    @Override
    public List<EntityResourceMapTime> queryByVersion(Long resourceId, Timestamp version) {
        // There is no isdel filter, so pairs soft-deleted since version come back with isdel set,
        // and removals appear alongside additions. updated_at is exposed as the modifyTime
        // property. The bound is inclusive, so a row changed exactly at version is returned again.
        return jdbcTemplate.query("select entity_id as entityId, resource_id as resourceId, isdel, updated_at as modifyTime from " + getTableName() + " where resource_id=? and  updated_at>=?;", new Object[] { resourceId, version },
                new BeanPropertyRowMapper<EntityResourceMapTime>(EntityResourceMapTime.class));
    }
}
