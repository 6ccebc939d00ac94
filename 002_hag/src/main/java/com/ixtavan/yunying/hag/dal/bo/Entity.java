/*
 * Serializable bean for a named entity with an id, an int type, an owning app, a desc and an isdel
 * int. Tests build it from a name and a type, and DaoTest reads it back after soft deletes.
 */
package com.ixtavan.yunying.hag.dal.bo;

import java.io.Serializable;

public class Entity implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private Long	id;
	private String	name;
	private int	type;
	private String	app;
	private String	desc;
	private int	isdel;

	public Entity() {
	}

	/**
	 * An Entity given as the entity keeps its own name and type.
	 */
	public Entity(int type, Object entity) {
		if (entity instanceof Entity) {
			// Only name and type are taken from the given Entity; its id, app, desc and isdel are
			// not copied.
			this.name = ((Entity) entity).getName();
			this.type = ((Entity) entity).getType();
		} else {
			// Any other object is named by its toString(), so Entity(0, "alice") is named "alice";
			// null leaves the name null but still keeps the given type.
			this.name = entity == null ? null : entity.toString();
			this.type = type;
		}
	}

	public Entity(Object entity) {
		this(0, entity);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getIsdel() {
		return isdel;
	}

	public void setIsdel(int isdel) {
		this.isdel = isdel;
	}
}
