/*
 * Records which keys a user has marked as favorites, grouped by type, with soft deletion through
 * isdel, and lists a user's live favorites of one type. Re-adding a row that hits the unique key
 * rewrites only isdel, which is how a favorite is turned on or off.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.common.DBConf;
import com.ixtavan.yunying.hag.dal.bo.admin.UserFavorite;
import com.ixtavan.yunying.hag.dal.dao.UserFavoriteDao;

import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository("userFavoriteDao")
public class UserFavoriteDaoImpl extends BasicDaoImpl<UserFavorite> implements UserFavoriteDao {
    private static final String TABLE_NAME = "yunying.hag_user_favorite";

    public UserFavoriteDaoImpl() {
        super(UserFavorite.class);
    }

    private final String ADD_SQL = "INSERT INTO " + getTableName() + "  ( user_name,ftype,fkey,isdel)VALUES (:userName,:ftype,:fkey,:isdel) "
            + " on duplicate key update isdel=:isdel";

    @Override
    public long add(UserFavorite t) throws Exception {
        // Returns the row count JDBC reports for the upsert, not an id. MySQL reports 1 for an
        // insert and 2 for an update that changed isdel.
        return namedParameterJdbcTemplate.update(ADD_SQL, new BeanPropertySqlParameterSource(t));
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Built at construction from selectFileds. Rows are filtered on isdel so that soft-deleted
     * favorites are left out.
     */
    private final String QUERY_SQL = "select " + this.selectFileds() + " from " + this.getTableName() + " where ftype=? and user_name=? and isdel=?";

    @Override
    public List<UserFavorite> queryUserFavorites(int type, String userName) {
        // For example, type 1 and a user name return only that user's type-1 rows whose isdel
        // equals DBConf.IS_NOT_DEL, mapped to the base class's entity type.
        return jdbcTemplate.query(QUERY_SQL, new Object[] { type, userName, DBConf.IS_NOT_DEL }, new BeanPropertyRowMapper<>(getType()));
    }

    @Override
    public void batchAdd(Collection<UserFavorite> list) throws Exception {
        // Batch insert is refused, so favorites must be added one at a time through add.
        throw new UnsupportedOperationException("Unsupported");
    }

    @Override
    protected String selectFileds() {
        // user_name is aliased to userName so the row mapper can match it to the bean property.
        return " id, ftype, fkey, isdel, user_name as userName";
    }
}
