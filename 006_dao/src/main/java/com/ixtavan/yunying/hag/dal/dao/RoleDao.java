/*
 * Role data access with soft delete, plus updating a role's expression by id.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.Role;

public interface RoleDao  extends BasicDao<Role>, RoleReadonlyDao{
    
    public boolean updateRoleExpression(Long id,String expression);

}
