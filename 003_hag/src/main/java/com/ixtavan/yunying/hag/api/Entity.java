/*
 * Reads an entity ID and a numeric type from a call's arguments.
 */
package com.ixtavan.yunying.hag.api;

/**
 * 实体.
 *
 */
public interface Entity {
	/**
	 * 获取实体ID.<br/>
	 */
	String getEntity(Object... params);
	/**
	 * 获取实体类型
	 */
	int getType(Object... params);
	void setType(int type);
}
