/*
 * Saves auth tokens by name with an upsert and updates existing ones by id. The roles and
 * resources columns are written straight from the token's bean properties of the same names.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.dal.bo.AuthToken;
import com.ixtavan.yunying.hag.dal.dao.TokenDao;

import java.util.Collection;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TokenDaoImpl extends BasicDaoImpl<AuthToken> implements TokenDao {

    /**
     * Delegates so that the base class receives AuthToken as the entity type.
     */
    public TokenDaoImpl() {
        this(AuthToken.class);
    }

    public TokenDaoImpl(Class<AuthToken> entityClass) {
        super(entityClass);
    }

    /**
     * id is not in the column list. On a key collision the name stays and app, roles, resources
     * and description are overwritten.
     */
    private String SAVE_SQL = "insert into "
            + getTableName()
            + " (name,app,roles,resources,description) values (:name,:app,:roles,:resources,:description) on duplicate key update "
            + "app=:app, roles=:roles, resources=:resources, description=:description";

    @Override
    public void updateToken(AuthToken token) {
        // The row is matched on the token's id and its name is never changed; an id that matches
        // no row leaves the table unchanged.
        namedParameterJdbcTemplate.update(
                "update " + getTableName() + " set app=:app, roles=:roles,"
                        + " resources=:resources, description=:description"
                        + " where id=:id", new BeanPropertySqlParameterSource(
                        token));
    }

    @Override
    public long add(AuthToken t) throws Exception {
        namedParameterJdbcTemplate.update(SAVE_SQL,
                new BeanPropertySqlParameterSource(t));
        // Returns the id read back by name. Unlike the resource and role DAOs, it is not copied
        // onto t.
        AuthToken token = getByName(t.getName());
        return token.getId();
    }

    @Override
    public void batchAdd(Collection<AuthToken> list) throws Exception {
        // Each token in the collection becomes one upsert within a single JDBC batch.
        namedParameterJdbcTemplate.batchUpdate(SAVE_SQL,
                SqlParameterSourceUtils.createBatch(list.toArray()));
    }

    @Override
    public String getTableName() {
        return "yunying.hag_token";
    }

    @Override
    protected String selectFileds() {
        return " id,name,app,roles,resources,description ";
    }

}
