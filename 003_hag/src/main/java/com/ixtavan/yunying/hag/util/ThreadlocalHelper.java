/*
 * Keeps one Entity per thread in a static ThreadLocal, so each thread reads back only what it set.
 */
package com.ixtavan.yunying.hag.util;

import com.ixtavan.yunying.hag.api.Entity;

public final class ThreadlocalHelper {
	private static ThreadLocal<Entity> entity = new ThreadLocal<>();

	public static void setEntity(Entity key) {
		entity.set(key);
	}

	public static Entity getEntity() {
		return entity.get(); 
	}
	
	@Override
	public String toString() {
		return entity.get().toString();
	}
}
