/*
 * Stores entities in the hag_entity table through the inherited soft-delete queries. It adds an
 * upsert that revives deleted rows, name lookups, and joins through the entity-resource mapping
 * table to the resource table. add and batchAdd share INSERT_SQL, whose named parameters are read
 * from Entity bean properties; add then reads the row back by name, type and app to learn its id.
 * The joins reference EntityResourceMapDaoImpl.TABLE_NAME, so both classes must agree on that
 * table.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.common.DBConf;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.dao.EntityDao;
import com.ixtavan.yunying.hag.dal.dao.EntityReadonlyDao;
import com.ixtavan.yunying.hag.util.BizUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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

@Repository("entityDao")
public class EntityDaoImpl extends BasicDaoImpl<Entity> implements EntityDao, EntityReadonlyDao {

    final static String                 TABLE_NAME    = "yunying.hag_entity";

    /**
     * On a duplicate key the existing row is revived with isdel=0 and its description replaced,
     * while name, type and app keep their stored values. The :desc parameter comes from the
     * entity's desc property, which matches the desc alias in selectFileds.
     */
    private static final String         INSERT_SQL    = "insert into " + TABLE_NAME
            + " (name,type,app,description,isdel) values("
            + ":name,:type,:app,:desc,"
            + 0
            + ") on duplicate key update isdel=0,description=:desc;";

    public EntityDaoImpl() {
        super(Entity.class);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    protected String selectFileds() {
        return " id,name,type,app,description as `desc`,isdel ";
    }

    @Override
    public long add(Entity entity) throws Exception {
        SqlParameterSource sqlParameterSource = new BeanPropertySqlParameterSource(entity);
        namedParameterJdbcTemplate.update(INSERT_SQL, sqlParameterSource);
        // The upsert returns no id, so the row is reloaded by name, type and app, whether it was
        // newly inserted or revived; the id found is written back into the caller's entity as well
        // as returned.
        Entity newEntity = getByNameTypeApp(entity.getName(), entity.getType(), entity.getApp());
        entity.setId(newEntity.getId());
        return newEntity == null ? -1 : newEntity.getId();
    }

    /**
     * Instance field built at construction time from selectFileds and getTableName, which return
     * constants here.
     */
    private final String GET_BY_NAME_TYPE_APP = "select " + selectFileds() + " from " + getTableName()
            + " where name=? and type=? and app=? and isdel=?";

    private Entity getByNameTypeApp(String name, int type, String app) {
        // queryForObject needs exactly one live row for that name, type and app; otherwise Spring
        // throws.
        return jdbcTemplate.queryForObject(GET_BY_NAME_TYPE_APP, new Object[] { name, type, app, DBConf.IS_NOT_DEL },
                new BeanPropertyRowMapper<Entity>(getType()));
    }

    public List<Entity> getEntitiesHavingResource(String resource) {
        // The WHERE conditions on r.name and r.isdel drop rows without a matching mapping and
        // resource. Only entities linked by a live mapping to a live resource of the same app with
        // that name come back.
        String sql = "select e.id,e.name,e.type,e.app,e.description as `desc`,e.isdel from " + TABLE_NAME + " e "
                + "left join " + EntityResourceMapDaoImpl.TABLE_NAME + " er on e.id=er.entity_id and er.isdel=0 "
                + "left join yunying.hag_resource r on er.resource_id=r.id and e.app=r.app "
                + "where r.name=? and r.isdel=0 and e.isdel=0";
        return jdbcTemplate.query(sql, new Object[] { resource }, new BeanPropertyRowMapper<Entity>(Entity.class));
    }

    @Override
    public void batchAdd(Collection<Entity> list) {
        // Null or empty input does nothing. Otherwise each chunk from BizUtil.splitIds is sent as
        // one JDBC batch of INSERT_SQL, with each element's properties becoming its named
        // parameters.
        if (CollectionUtils.isNotEmpty(list)) {
            List<List<Entity>> splitList = BizUtil.splitIds(new ArrayList<Entity>(list));
            for (List<Entity> split : splitList) {
                namedParameterJdbcTemplate.batchUpdate(INSERT_SQL,
                        SqlParameterSourceUtils.createBatch(split.toArray()));
            }
        }
    }

    private final String ENTITY_ID_BY_NAME_SQL = "select id from " + TABLE_NAME
            + " where isdel=0 and name in (:name) and type=:type;";

    public List<Long> getEntityIdsByNamesAndType(Set<String> entitys, int type) {
        List<Long> result = new ArrayList<Long>(entitys.size());
        if (CollectionUtils.isNotEmpty(entitys)) {
            List<List<String>> splitList = BizUtil.splitIds(new ArrayList<String>(entitys));
            // The params map is reused across chunks: name is replaced by each chunk while type
            // stays the same. Ids from all chunks are appended in query order, and names without a
            // live entity of that type contribute nothing.
            Map<String, Object> params = new HashMap<String, Object>(1);
            for (List<String> split : splitList) {
                params.put("name", split);
                params.put("type", type);
                result.addAll(namedParameterJdbcTemplate.query(ENTITY_ID_BY_NAME_SQL, params, new RowMapper<Long>() {
                    @Override
                    public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return rs.getLong(1);
                    }
                }));
            }
        }

        return result;
    }

    /**
     * Lists resource names reached from a live entity through live mappings; the e.name filter
     * means only resources actually linked to that entity appear.
     */
    private final String RESOURCES_OF_ENTITY = "select r.name "
            + "from yunying.hag_resource r "
            + "left join " + EntityResourceMapDaoImpl.TABLE_NAME + " er on r.id=er.resource_id and er.isdel=0 "
            + "left join " + EntityDaoImpl.TABLE_NAME + " e on er.entity_id=e.id and e.isdel=0 "
            + "where e.name =? and e.type=? and r.isdel=0";

    public Set<String> getEntityResources(String entity, int type) {
        // Collecting into a HashSet drops duplicate names, for example when two mappings point to
        // resources that share a name; an entity with no mappings yields an empty set.
        final Set<String> result = new HashSet<String>();
        jdbcTemplate.query(RESOURCES_OF_ENTITY, new Object[] { entity, type }, new ResultSetExtractor<Void>() {
            @Override
            public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
                return null;
            }
        });
        return result;
    }

}
