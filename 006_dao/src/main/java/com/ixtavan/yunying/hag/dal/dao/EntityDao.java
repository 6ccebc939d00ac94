/*
 * Combines read-only and soft-delete write access for Entity records in one interface.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.Entity;

public interface EntityDao extends EntityReadonlyDao, BasicDao<Entity> {


}
