/*
 * Reads an entity id from one method argument: getEntity takes params[idx], reads the named
 * property through Spring's BeanWrapperImpl, and turns the result into a string.
 */
package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.Entity;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.Assert;

/**
 * 以指定下标的方法参数的属性作为实体ID, e.g. args[0].name.
 */
public class ArgPropEntity extends AbstractAccountEntity implements Entity {
	private int idx;
	private String property;

	public ArgPropEntity(int idx, String property) {
		this.idx = idx;
		this.property = property;
	}

	@Override
	public String getEntity(Object... params) {
		Assert.notNull(params);
		// params must be non-null and longer than idx, else Assert throws
		// IllegalArgumentException; a null property value comes back as "null", and a path such as
		// name on an Entity named alice gives "alice".
		Assert.isTrue(params.length > idx);
		return String.valueOf(new BeanWrapperImpl(params[idx]).getPropertyValue(property));
	}

	@Override
	public String toString() {
		return "ArgPropEntity [idx=" + idx + ", property=" + property + "]";
	}
}
