/*
 * Serializable bean for a token: id, name, owning app, description, and its roles and resources,
 * each kept as one String. DaoTest stores it through TokenDao, sets the returned id on it, then
 * updates resources on that row.
 */
package com.ixtavan.yunying.hag.dal.bo;

import java.io.Serializable;

public class AuthToken implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private Long	id;
	private String	name;
	private String	app;
	private String	roles;
	private String	resources;
	private String	description;

	public AuthToken() {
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

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getResources() {
		return resources;
	}

	public void setResources(String resources) {
		this.resources = resources;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
