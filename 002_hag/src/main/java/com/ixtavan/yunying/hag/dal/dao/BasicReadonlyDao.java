/*
 * Declares generic read-only lookups over one stored type: all rows, by app, name, id or id list,
 * name existence, and table name.
 */
package com.ixtavan.yunying.hag.dal.dao;

import java.util.List;

public interface BasicReadonlyDao<T> {

	List<T> list();

	List<T> getByApp(String app) throws Exception;

	T getByName(String name) throws Exception;

	T getById(Long id) throws Exception;

	List<T> getByIds(List<Long> ids) throws Exception;

	boolean existsByName(String name) throws Exception;

	String getTableName();

}
