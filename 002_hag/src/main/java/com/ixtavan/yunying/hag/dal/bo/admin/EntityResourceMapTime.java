/*
 * Serializable bean like EntityResourceMap, pairing an entity id with a resource id and an isdel
 * int, plus modifyTime, a java.sql.Timestamp of when the pairing last changed. modifyTime stays
 * null until setModifyTime is called.
 */
package com.ixtavan.yunying.hag.dal.bo.admin;

import java.io.Serializable;
import java.sql.Timestamp;

public class EntityResourceMapTime implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private Long	entityId;
	private Long	resourceId;
	private int	isdel;
	private Timestamp	modifyTime;

	public EntityResourceMapTime() {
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

	public Timestamp getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Timestamp modifyTime) {
		this.modifyTime = modifyTime;
	}
}
