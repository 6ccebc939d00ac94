/*
 * Deny policy that makes the guarded call return null; the builder falls back to it.
 */
package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.DenyPolicy;

/**
 * 返回Null的策略实现.
 * 
 *
 */
public class NullPolicy implements DenyPolicy<Object> {

	@Override
	public Object getValue(Object... params) {
		return null;
	}

}
