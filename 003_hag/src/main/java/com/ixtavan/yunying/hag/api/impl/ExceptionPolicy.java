/*
 * Deny policy that never returns a value: it throws PermissionDenyException, so the guarded call
 * fails.
 */
package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.DenyPolicy;
import com.ixtavan.yunying.hag.exception.PermissionDenyException;

/**
 * 返回Exception的策略实现.
 * 
 *
 */
public class ExceptionPolicy implements DenyPolicy<Exception> {

	@Override
	public Exception getValue(Object... params) {
		throw new PermissionDenyException();
	}

}
