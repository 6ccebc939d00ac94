package com.ixtavan.yunying.hag.api;

/**
 * 拒绝策略.
 * 
 * @param <T> 拒绝后返回值的类型
 */
public interface DenyPolicy<T> {
	T getValue(Object... params);
}
