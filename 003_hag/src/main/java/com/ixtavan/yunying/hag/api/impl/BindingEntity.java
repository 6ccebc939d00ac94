/*
 * Delegates both ID and type to the entity bound to the current thread through ThreadlocalHelper,
 * and passes the call arguments on to it.
 */
package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.Entity;
import com.ixtavan.yunying.hag.util.ThreadlocalHelper;

/**
 * 绑定实体.<br/>
 * 实体ID和类型取自当前线程上绑定的实体.
 * 
 *
 */
public class BindingEntity extends AbstractAccountEntity implements Entity {

	@Override
	public String getEntity(Object... params) {
		return ThreadlocalHelper.getEntity().getEntity(params);
	}

	@Override
	public int getType(Object... params) {
		return ThreadlocalHelper.getEntity().getType(params);
	}
	
}
