/*
 * Auth token data access: shared soft-delete operations plus updating a token.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.AuthToken;

public interface TokenDao extends BasicDao<AuthToken>{
    public void updateToken(AuthToken token);
}
