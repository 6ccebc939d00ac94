/*
 * Maps the favorite kinds ROLE and RESOURCE to int codes 0 and 1 and back.
 */
package com.ixtavan.yunying.hag.dal.bo.admin;

public enum FavoriteType {
	ROLE(0),
	RESOURCE(1);

	private int	type;

	FavoriteType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * An unmatched code such as 2 returns null.
	 */
	public FavoriteType fromType(int type) {
		for (FavoriteType favoriteType : values()) {
			if (favoriteType.getType() == type) {
				return favoriteType;
			}
		}
		return null;
	}
}
