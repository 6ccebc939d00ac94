/*
 * Serializable bean for a role: id, name, owning app, description, isdel, and the ResExp that
 * holds the role's resource expression. ResExpRulesTest gives a role the expression "a|b" and
 * expects hasRole to be false for an entity holding neither resource.
 */
package com.ixtavan.yunying.hag.dal.bo;

import java.io.Serializable;

public class Role implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private Long	id;
	private String	name;
	private String	app;
	private String	description;
	private int	isdel;
	private ResExp	resExp;

	public Role() {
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

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getIsdel() {
		return isdel;
	}

	public void setIsdel(int isdel) {
		this.isdel = isdel;
	}

	public ResExp getResExp() {
		return resExp;
	}

	public void setResExp(ResExp resExp) {
		this.resExp = resExp;
	}
}
