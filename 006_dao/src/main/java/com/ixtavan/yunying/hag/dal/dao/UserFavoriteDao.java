package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.admin.UserFavorite;

import java.util.List;

public interface UserFavoriteDao extends BasicDao<UserFavorite> {
	/**
	 * Lists the live favorites of one user, filtered by a numeric type.
	 */
	public List<UserFavorite> queryUserFavorites(int type,String userName);
}
