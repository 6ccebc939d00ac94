/*
 * Takes the entity ID from the call argument at a fixed index, as text.
 */
package com.ixtavan.yunying.hag.api.impl;

import com.ixtavan.yunying.hag.api.Entity;

import org.springframework.util.Assert;

/**
 * 以指定下标的方法参数作为实体ID.
 * 
 *
 */
public class ArgIdxEntity extends AbstractAccountEntity implements Entity {
	private int idx;
	
	public ArgIdxEntity(int idx) {
		this.idx = idx;
	}

	@Override
	public String getEntity(Object... params) {
		Assert.notNull(params);
		// The index must be below the argument count, so index 2 with two arguments fails this
		// assert.
		Assert.isTrue(params.length > idx);
		// String.valueOf turns a null argument into the text "null".
		return String.valueOf(params[idx]);
	}

	/**
	 * The hash and equality use only the index, so two instances with the same index are
	 * interchangeable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + idx;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ArgIdxEntity other = (ArgIdxEntity) obj;
		if (idx != other.idx)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ArgIdxEntity [idx=" + idx + "]";
	}

}
