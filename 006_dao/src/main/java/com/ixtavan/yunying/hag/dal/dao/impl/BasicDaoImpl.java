/*
 * Generic soft-delete JDBC access shared by the table-specific DAOs. A subclass supplies its table
 * name and select column list, and every query here is built by concatenating those with fixed
 * where clauses on isdel, name, id or app. Rows are mapped to the bean class given to the
 * constructor by matching column labels to property names. Deletion only flags rows with isdel=1,
 * and realDel later removes flagged rows for good. Both injected templates must be set before any
 * call.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import com.ixtavan.yunying.hag.common.DBConf;
import com.ixtavan.yunying.hag.dal.dao.BasicDao;
import com.ixtavan.yunying.hag.util.BizUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class BasicDaoImpl<T> implements BasicDao<T> {

    @Autowired
    protected JdbcTemplate                     jdbcTemplate;
    @Autowired
    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Bean class handed to each BeanPropertyRowMapper; the column labels produced by selectFileds
     * must match its property names.
     */
    private Class<T>                         type;

    public BasicDaoImpl(Class<T> clazz) {
        type = clazz;
    }

    @Override
    public List<T> listDelete() {
        return jdbcTemplate.query("select " + selectFileds() + " from " + getTableName() + " where isdel=?",
                new Object[] { DBConf.IS_DEL }, new BeanPropertyRowMapper<T>(type));
    }

    @Override
    public T getByNameDelete(String name) throws Exception {
        // queryForObject throws when no row or more than one row matches, unlike getByName, which
        // returns null.
        return jdbcTemplate.queryForObject(
                "select " + selectFileds() + " from " + getTableName() + " where name=? and isdel=?",
                new Object[] { name, DBConf.IS_DEL }, new BeanPropertyRowMapper<T>(type));
    }

    @Override
    public T getByIdDelete(Long id) throws Exception {
        return jdbcTemplate.queryForObject(
                "select " + selectFileds() + " from " + getTableName() + " where id=? and isdel=?",
                new Object[] { id, DBConf.IS_DEL }, new BeanPropertyRowMapper<T>(type));
    }

    @Override
    public void realDel() {
        // Removes every row of the table already flagged with isdel=1; rows that are not flagged
        // stay.
        jdbcTemplate.execute("delete from " + getTableName() + " where isdel=1;");
    }

    public abstract String getTableName();

    /**
     * Column list spliced into every select; the aliases in it decide which bean properties get
     * filled.
     */
    protected abstract String selectFileds();
    public List<T> list() {
        // The not-deleted flag is concatenated into the SQL here instead of being bound as a
        // parameter.
        return jdbcTemplate.query("select " + selectFileds() + " from " + getTableName() + " where isdel="
                + DBConf.IS_NOT_DEL, new BeanPropertyRowMapper<T>(type));
    }

    public List<T> getByApp(String app) throws Exception {
        return jdbcTemplate.query(
                "select " + selectFileds() + " from " + getTableName() + " where isdel=? and app=?",
                new Object[] { DBConf.IS_NOT_DEL, app }, new BeanPropertyRowMapper<T>(type));
    }

    @Override
    public int delByIds(Set<Long> ids) throws Exception {
        // Null or empty ids return 0 and no statement is issued.
        if (CollectionUtils.isNotEmpty(ids)) {
            List<List<Long>> list = BizUtil.splitIds(new ArrayList<Long>(ids));
            String sql = "update " + getTableName() + " set isdel=1 where id in (:ids)";
            Map<String, Object> params = new HashMap<String, Object>(1);
            int result = 0;
            // Each chunk from BizUtil.splitIds runs its own update with the reused params map, and
            // the row counts are summed: chunks that hit 3 and 2 rows return 5.
            for (List<Long> split : list) {
                params.put("ids", split);
                result += namedParameterJdbcTemplate.update(sql, params);
            }
            return result;
        }
        return 0;
    }

    public T getByName(String name) throws Exception {
        List<T> list = jdbcTemplate.query(
                "select " + selectFileds() + " from " + getTableName() + " where name=? and isdel=?",
                new Object[] { name, DBConf.IS_NOT_DEL }, new BeanPropertyRowMapper<T>(type));
        // Takes the first live row with that name, or null when there is none, so duplicate names
        // do not raise an error.
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    public T getById(Long id) throws Exception {
        // Throws through queryForObject when the id is absent or already deleted.
        return jdbcTemplate.queryForObject(
                "select " + selectFileds() + " from " + getTableName() + " where id=? and isdel=?",
                new Object[] { id, DBConf.IS_NOT_DEL }, new BeanPropertyRowMapper<T>(type));

    }

    public List<T> getByIds(List<Long> ids) throws Exception {
        if (CollectionUtils.isNotEmpty(ids)) {
            List<List<Long>> list = BizUtil.splitIds(ids);
            // Ids that are missing or deleted are skipped, so the result can be shorter than ids;
            // order follows each chunk's query output.
            List<T> result = new ArrayList<T>(ids.size());
            String sql = "select " + selectFileds() + " from " + getTableName() + " where id in (:id) and isdel="
                    + DBConf.IS_NOT_DEL;
            for (List<Long> split : list) {
                result.addAll(namedParameterJdbcTemplate.query(sql, Collections.singletonMap("id", split),
                        new BeanPropertyRowMapper<T>(type)));
            }
            return result;
        }
        // Null or empty input gives an immutable empty list.
        return Collections.emptyList();
    }

    public boolean existsByName(String name) throws Exception {
        String sql = "select count(*) from " + getTableName() + " where name=? and isdel=?";
        return jdbcTemplate.query(sql, new Object[] { name, DBConf.IS_NOT_DEL }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    // count(*) is read as BigDecimal; any value above zero means a live row with
                    // that name exists.
                    return rs.getBigDecimal(1) != null && rs.getBigDecimal(1).intValue() > 0;
                } else {
                    return false;
                }
            }
        });
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * Replaces the mapping class used by later queries; subclasses read it through getType.
     */
    public void setType(Class<T> type) {
        this.type = type;
    }


}
