package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.Entity;

/**
 * 实体基类: holds the entity type set by the rule.
 */
public abstract class AbstractAccountEntity implements Entity {
	private int type;

	@Override
	public int getType(Object... params) {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}
}
