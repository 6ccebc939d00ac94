/*
 * Deny policy that makes the guarded call return false.
 */
package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.DenyPolicy;

/**
 * 返回Boolean False的策略实现.
 * 
 *
 */
public class BooleanPolicy implements DenyPolicy<Boolean> {

	@Override
	public Boolean getValue(Object... params) {
		return false;
	}
}
