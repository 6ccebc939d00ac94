/*
 * Stores roles with the same upsert-then-read-back-by-name pattern as resources, plus a direct
 * update of one role's resource expression. The resexp column is selected under the alias resExp
 * and written from the nested bean path resExp.resExp.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.dal.dao.RoleDao;
import com.ixtavan.yunying.hag.dal.dao.RoleReadonlyDao;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;

@Repository("roleDao")
public class RoleDaoImpl extends BasicDaoImpl<Role> implements RoleDao,
		RoleReadonlyDao {
	private final static String TABLE_NAME = "yunying.hag_role";

	public RoleDaoImpl() {
		super(Role.class);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String selectFileds() {
		// The resexp column is aliased to resExp so that row mapping looks it up under that
		// property name.
		return " id, name, app, description, isdel, resexp as resExp ";
	}

	/**
	 * ":resExp.resExp" is a nested bean path: it reads the resExp property of the role's resExp
	 * value. A collision keeps name and overwrites the other four columns.
	 */
	private final String ADD_SQL = "insert into "
			+ getTableName()
			+ " (name,app,resexp,isdel,description) values"
			+ "(:name,:app,:resExp.resExp,:isdel,:description) on duplicate key update app=:app,resexp=:resExp.resExp,isdel=:isdel,description=:description";

	@Override
	public long add(Role t) throws Exception {
		namedParameterJdbcTemplate.update(ADD_SQL,
				new BeanPropertySqlParameterSource(t));
		// The id is read back by name because an upsert that hits an existing row returns no
		// generated id.
		Role role = getByName(t.getName());
		t.setId(role.getId());
		return t.getId();
	}

	@Override
	public void batchAdd(Collection<Role> list) {
		if (CollectionUtils.isNotEmpty(list)) {
			namedParameterJdbcTemplate.batchUpdate(ADD_SQL,
					SqlParameterSourceUtils.createBatch(list.toArray()));
		}
	}

	private final String UPDATE_ROLE_EXP = "update " + getTableName()
			+ " set resexp=? where id=?";

	@Override
	public boolean updateRoleExpression(Long roleId, String resourceExpression) {
		boolean res = false;
		// A null id or a blank expression skips the database and returns false. Otherwise the
		// result is true only when exactly one row changed, so an unknown id also returns false.
		if (roleId != null && StringUtils.isNotBlank(resourceExpression)) {
			int result = jdbcTemplate.update(UPDATE_ROLE_EXP, resourceExpression, roleId);
			res = (result == 1);
		}
		return res;
	}

}
