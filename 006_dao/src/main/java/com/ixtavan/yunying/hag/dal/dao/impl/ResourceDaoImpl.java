/*
 * Stores resource rows by name through a MySQL upsert and reads the saved row back to learn its
 * id. It also lists the resources mapped to one entity. The base class supplies the JDBC
 * templates, getByName and the select column list; this class supplies the table, the columns and
 * the SQL.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.common.web.ResponseResourceHistory;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.dao.ResourceDao;
import com.ixtavan.yunying.hag.dal.dao.ResourceReadonlyDao;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;

@Repository("resourceDao")
public class ResourceDaoImpl extends BasicDaoImpl<Resource> implements
		ResourceDao, ResourceReadonlyDao {
	static final String TABLE_NAME = "yunying.hag_resource";

	public ResourceDaoImpl() {
		super(Resource.class);
	}

	@Override
	protected String selectFileds() {
		return " id,name,app,description,isdel ";
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Field initializers run after the superclass constructor, and getTableName returns a
	 * constant, so the name is ready here. On a unique-key collision the row's name is kept and
	 * only app, description and isdel are overwritten.
	 */
	private final String ADD_SQL = "insert into " + getTableName() + "(name,app,description,isdel) "
			+ "values(:name,:app,:description,:isdel) on duplicate key update "
			+ "app=:app, description=:description, isdel=:isdel";

	@Override
	public long add(Resource t) throws Exception {
		namedParameterJdbcTemplate.update(ADD_SQL, new BeanPropertySqlParameterSource(t));
		// An upsert that updates an existing row yields no new id, so the id is read back by name
		// and copied onto the argument.
		Resource resource = getByName(t.getName());
		t.setId(resource.getId());
		return t.getId();
	}

	@Override
	public void batchAdd(Collection<Resource> list) {
		// A null or empty collection skips the database call entirely.
		if(CollectionUtils.isNotEmpty(list)){
			namedParameterJdbcTemplate.batchUpdate(ADD_SQL, SqlParameterSourceUtils.createBatch(list.toArray()));
		}
		
	}
	
	/**
	 * Because the joins are LEFT JOINs, an entity with no mappings still gives one row with null
	 * time and resource; otherwise there is one row per mapping. An unknown entity name gives an
	 * empty list. The aliases are the names BeanPropertyRowMapper matches to
	 * ResponseResourceHistory properties.
	 */
	private final String ENTITY_HISTORY = new StringBuilder()
			.append("SELECT a.name entity,b.updated_at latestTime,c.name resource,b.isdel entityDel,c.isdel resourceDel ")
			.append(	"FROM yunying.hag_entity  a ")
			.append(		"LEFT JOIN yunying.hag_entity_resource_mapping b ON a.id=b.entity_id ")
			.append(		"LEFT JOIN " + getTableName() + " c ON b.resource_id = c.id ")
			.append("WHERE a.name =?  ")
			.toString();

	@Override
	public List<ResponseResourceHistory> queryEntityHistory(String entity) {
		return jdbcTemplate.query(ENTITY_HISTORY,new Object[]{entity},new BeanPropertyRowMapper<>(ResponseResourceHistory.class));
	}

}
