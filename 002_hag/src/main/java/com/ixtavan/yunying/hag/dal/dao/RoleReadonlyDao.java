/*
 * Basic read-only lookups typed to Role, with no extra queries.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.Role;

public interface RoleReadonlyDao extends BasicReadonlyDao<Role> {
}
