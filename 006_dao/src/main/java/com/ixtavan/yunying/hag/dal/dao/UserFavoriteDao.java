package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.admin.UserFavorite;

import java.util.List;

public interface UserFavoriteDao extends BasicDao<UserFavorite> {
	/**
	 * Lists favorites filtered by a numeric type and a token string.
	 */
	public List<UserFavorite> queryUserFavorites(int type,String token);
}
