/*
 * Serializable bean linking one entity id to one resource id with an isdel int; DaoTest expects a
 * mapping removed by batchDelete to show isdel 1 in the version query.
 */
package com.ixtavan.yunying.hag.dal.bo;

import java.io.Serializable;

public class EntityResourceMap implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private Long	entityId;
	private Long	resourceId;
	private int	isdel;

	public EntityResourceMap() {
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public int getIsdel() {
		return isdel;
	}

	public void setIsdel(int isdel) {
		this.isdel = isdel;
	}
}
